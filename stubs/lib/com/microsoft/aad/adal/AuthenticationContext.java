// Stand-in for the sign-in service (com.microsoft.aad.adal.AuthenticationContext), as the app calls
// it: a plain stand-in that lets the app run, with no sign-in page. It signs in one account, whose
// email the System property cup.signin.email gives (default tech@example.com); the user id is
// that email. Each request gives a fresh access token "at:<email>:<n>" (n counts up), valid for an
// hour. A silent request succeeds for that user id only (else AUTH_FAILED). The System property
// cup.signin.fail=true makes every request fail with AUTH_FAILED, cup.signin.fail=cancel with
// AUTH_FAILED_CANCELLED. Callbacks come on the main looper.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class AuthenticationContext {
    private static final AtomicInteger tokenCount = new AtomicInteger();
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AuthenticationContext(Context context) {
    }

    /** The result of the sign-in activity: the stand-in answers directly, so there is none to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Interactive sign-in of the account. */
    public void acquireToken(Activity activity, AuthenticationCallback<AuthenticationResult> callback) {
        // The activity is ignored, so no sign-in activity is ever started and onActivityResult has
        // nothing to finish, unlike ADAL, which launches its sign-in activity here.
        answer(email(), callback);
    }

    /** Silent refresh for a stored user id. */
    public void acquireTokenSilentAsync(String userId, AuthenticationCallback<AuthenticationResult> callback) {
        // Each call mints a new token even while the last is unexpired, unlike ADAL, which serves
        // a cached token until it expires.
        answer(userId, callback);
    }

    private void answer(String userId, AuthenticationCallback<AuthenticationResult> callback) {
        String email = email();
        String fail = System.getProperty("cup.signin.fail", "");
        final Exception error;
        final AuthenticationResult result;
        if ("cancel".equals(fail)) {
            error = new AuthenticationException(ADALError.AUTH_FAILED_CANCELLED, "Sign-in cancelled");
            result = null;
        } else if ("true".equals(fail) || !email.equals(userId)) {
            error = new AuthenticationException(ADALError.AUTH_FAILED, "Sign-in failed for " + userId);
            result = null;
        } else {
            error = null;
            result = new AuthenticationResult("at:" + email + ":" + tokenCount.incrementAndGet(),
                    AuthenticationResult.AuthenticationStatus.Succeeded, new UserInfo(email, email),
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        }
        mainHandler.post(() -> {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
        });
    }

    private static String email() {
        return System.getProperty("cup.signin.email", "tech@example.com");
    }
}
