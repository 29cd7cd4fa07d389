/*
 * Both calls go through one AuthenticationContext built lazily on CupApp.instance, so the
 * application must be created before the first call; results arrive only through the callbacks.
 */
package eu.jalvirix.cup_android.auth

import android.app.Activity
import com.microsoft.aad.adal.AuthenticationCallback
import com.microsoft.aad.adal.AuthenticationContext
import com.microsoft.aad.adal.AuthenticationResult
import eu.jalvirix.cup_android.CupApp

/**
 * The app's sign-in: interactive login and the silent token refresh for a stored user id.
 */
object Adal {
    val authContext: AuthenticationContext by lazy { AuthenticationContext(CupApp.instance) }

    fun login(activity: Activity, callback: AuthenticationCallback<AuthenticationResult?>) {
        // Interactive sign-in, so it needs an activity to show its screens.
        authContext.acquireToken(activity, callback)
    }

    fun acquireTokenSilent(userId: String, callback: AuthenticationCallback<AuthenticationResult>) {
        authContext.acquireTokenSilentAsync(userId, callback)
    }
}
