// Stand-in of Google Play services' location API: the answer of a satisfied settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
