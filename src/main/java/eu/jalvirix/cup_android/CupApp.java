/*
 * Publishes the application in two static fields on creation and plants a Timber debug tree once.
 * It also offers two device checks: a root heuristic and whether an active network is connected.
 */
package eu.jalvirix.cup_android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

import timber.log.Timber;

/**
 * The application. The static instance is set when the application is created, before any
 * activity or lazy singleton (UserRepository, Db, MpmNetwork...) reads it.
 */
public class CupApp extends Application {
    /**
     * Both fields hold the same object and are null until onCreate runs.
     */
    public static CupApp instance;
    public static CupApp context;

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/app/Superuser.apk",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };

    public static CupApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        context = this;
        super.onCreate();
        // Planting only when no tree exists keeps log lines from doubling if a tree was already
        // planted.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    public Context getContext() {
        return this;
    }

    /**
     * A device built with test keys, or with an su binary in one of the usual places, counts as
     * rooted.
     */
    public boolean isRooted() {
        // Build.TAGS can be null, so it is checked before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is tested, and the first path found returns true.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
