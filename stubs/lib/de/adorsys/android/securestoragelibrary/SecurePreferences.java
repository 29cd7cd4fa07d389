// Stand-in for the secure storage library (de.adorsys.android.securestoragelibrary.SecurePreferences),
// as the app calls it: string values by key, kept in the application's SharedPreferences (file
// "secure_storage"), without encryption. The calls pass no Context, so the
// current Application is taken from ActivityThread, which answers on devices and under Robolectric.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {
    private SecurePreferences() {
    }

    /** The value stored under key, or defValue. */
    public static String getStringValue(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /** Stores value under key. */
    public static void setValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** Removes the value stored under key. */
    public static void removeValue(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Whether a value is stored under key. */
    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    private static SharedPreferences prefs() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep values in", e);
        }
        if (app == null) {
            throw new IllegalStateException("No application to keep values in");
        }
        return app.getSharedPreferences("secure_storage", Context.MODE_PRIVATE);
    }
}
