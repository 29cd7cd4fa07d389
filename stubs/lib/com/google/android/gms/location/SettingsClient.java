// Stand-in of Google Play services' location settings check (the Play services app is a device
// service that does not run under Robolectric): the settings are satisfied when the device's
// location is on; otherwise the check fails with a resolution that opens the location settings.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && manager.isLocationEnabled()) {
            return Task.succeeded(new LocationSettingsResponse());
        }
        // Play services' resolution is a dialog that turns location on in place, not this settings
        // screen.
        return Task.failed(new ResolvableApiException(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
