// Stand-in of Google Play services' location API (the Play services app is a device service that
// does not run under Robolectric): a location request, holding its priority.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    /**
     * Starts at 0 here; Play services defaults to balanced power accuracy.
     */
    private int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
