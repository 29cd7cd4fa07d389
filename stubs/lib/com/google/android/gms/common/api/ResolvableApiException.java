// Stand-in of Google Play services' resolvable failure: its resolution is an activity the app
// starts for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final Intent resolution;

    public ResolvableApiException(Intent resolution) {
        super("Resolution required");
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Play services sends a PendingIntent's IntentSender instead of starting a plain Intent.
        activity.startActivityForResult(resolution, requestCode);
    }
}
