/*
 * Leaves the splash screen once the user's session is settled. onCreate observes two values from
 * SplashViewModel. A user id starts a silent token request through Adal, answered by AuthCallback.
 * A target screen makes the activity navigate away, carrying any launch parameters. AuthCallback
 * stores a usable token in UserSession and asks the view model to load user info; an error or an
 * unusable result goes to WELCOME instead.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.microsoft.aad.adal.AuthenticationCallback
import com.microsoft.aad.adal.AuthenticationResult
import eu.jalvirix.cup_android.auth.Adal
import eu.jalvirix.cup_android.privacy.goTo
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.session.UserSession
import eu.jalvirix.cup_android.view_model.SplashViewModel
import timber.log.Timber

class SplashActivity: AppCompatActivity() {

    private class AuthCallback(private val activity: SplashActivity): AuthenticationCallback<AuthenticationResult> {
        override fun onError(exc: Exception) {
            Timber.e("Authentication error: ${exc.message}")
            activity.goTo(Screen.WELCOME, true)
        }

        override fun onSuccess(result: AuthenticationResult?) {
            // A null result, an empty access token or any status other than Succeeded sends the user to
            // WELCOME.
            if (!result.isNull && !result!!.accessToken.isNullOrEmpty() &&
                result.status == AuthenticationResult.AuthenticationStatus.Succeeded) {
                val userInfo = result.userInfo
                Timber.d("""
                        Token has been refreshed!
                        displayableId: ${userInfo.displayableId}
                        Status: ${result.status}
                        Expired: ${result.expiresOn}
                    """.trimIndent())
                UserSession.apply {
                    storedUserId = userInfo.userId
                    cachedAccessToken = result.accessToken
                }
                // Runs only after the user id and access token have been written to UserSession.
                activity.viewModel.loadUserInfo()
            } else {
                Timber.d("Token is empty or invalid")
                activity.goTo(Screen.WELCOME, true)
            }
        }
    }

    private val viewModel: SplashViewModel by lazy {
        ViewModelProvider(this).get(SplashViewModel::class.java)
    }

    /**
     * Lazy, so each activity instance builds one callback, which holds that activity.
     */
    private val authCallback by lazy { AuthCallback(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.getScreen().observe(this, Observer {
            if (it != null) {
                // Launch parameters from the intent form the base, and putAll lets keys in the
                // screen's own state bundle replace launch keys of the same name.
                val bundle = intent?.extras?.getBundle("ACTIVITY_PARAMS") ?: Bundle()
                it.second?.let { state -> bundle.putAll(state) }
                goTo(it.first, true, bundle)
            }
        })
        viewModel.getUserId().observe(this, Observer {
            // getAndSet returns the previous flag, so only an id that arrives while the flag is
            // false starts a token request; while the flag stays true, later ids start none.
            if (it != null && !viewModel.getLoading().getAndSet(true)) {
                Adal.acquireTokenSilent(it, authCallback)
            }
        })
    }
}
