/*
 * Runs the welcome screen, which picks its layout, wires the login, registration and
 * forgot-password controls, and animates into the alternate layout once. Login goes through
 * Adal.login with the callback, and onActivityResult hands the returned result to
 * Adal.authContext. On success the callback fills UserSession and calls getUserInfo. On failure it
 * posts a dialog to dialogLiveData. The view model's navigation, dialog and loading LiveData drive
 * screen changes, popups and the loading state. Its requestInProgress flag decides whether the
 * entry animation runs.
 */
package eu.jalvirix.cup_android.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.cnhi.sitemanager.R
import com.microsoft.aad.adal.ADALError
import com.microsoft.aad.adal.AuthenticationCallback
import com.microsoft.aad.adal.AuthenticationException
import com.microsoft.aad.adal.AuthenticationResult
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.auth.Adal
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.privacy.DialogObserver
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.privacy.goTo
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.privacy.show
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.session.UserSession
import eu.jalvirix.cup_android.ui.dialog.ForgotPasswordDialog
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.WelcomeViewModel
import timber.log.Timber
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WelcomeActivity : BaseActivity<WelcomeViewModel>(), CoroutineScope {


    /**
     * A supervisor job keeps one failing coroutine launched here from cancelling the others.
     */
    private val job: Job = SupervisorJob()

    /**
     * Every coroutine launched from this activity runs on the main dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Passed to Adal.login, so it receives the outcome of each login attempt.
     */
    private val callback: AuthenticationCallback<AuthenticationResult?> = object : AuthenticationCallback<AuthenticationResult?> {


        override fun onError(exc: Exception) {
            // Loading is cleared before any branch, so even a cancelled login enables the button
            // again.
            setLoading(false)
            Timber.d(exc)
            if (exc is AuthenticationException) {
                Timber.d("Cancelled: " + exc.message)

                // A user cancellation ends here silently, with no dialog.
                if (exc.code == ADALError.AUTH_FAILED_CANCELLED) return

                // The ADAL error code name goes in as a body parameter of the dialog text, and
                // postValue lets this be called from any thread.
                viewModel.dialogLiveData.postValue(
                    Pair(
                        GeneralDialog.newInstance(
                            R.string.request_failed_title,
                            R.string.error_login_popup_desc,
                            R.string.close,
                            bodyParams = arrayListOf(exc.code.name)
                        ),
                        "AUTH_ERROR_EXCEPTION_FROM_ADAL"
                    )
                )
            } else {
                // Errors that are not AuthenticationException are only logged and show no dialog.
                Timber.e("Authentication error: " + exc.message)
            }
        }

        override fun onSuccess(res: AuthenticationResult?) {
            launch {
                authResult = res
                // Three failures are checked: a null result, a null or empty token, and a status
                // other than Succeeded. The `||` chain reaches `res!!` only after isNull was
                // false.
                if (res.isNull || res!!.accessToken.isNullOrEmpty() || res.status != AuthenticationResult.AuthenticationStatus.Succeeded) {
                    Timber.d("Token is empty")
                    setLoading(false)
                    viewModel.dialogLiveData.postValue(
                        Pair(
                            GeneralDialog.newInstance(
                                R.string.request_failed_title,
                                R.string.error_login_popup_desc,
                                R.string.close
                            ), "AUTH_ERROR_BAD_TOKEN"
                        )
                    )
                } else {

                    // The user id and token are written to UserSession before getUserInfo is
                    // called. This branch does not clear loading, so only the loading observer can
                    // turn it off afterwards.
                    UserSession.storedUserId = res.userInfo.userId
                    UserSession.cachedAccessToken = res.accessToken
                    Timber.d(
                        """
                        Token has been refreshed!
                        displayableId: ${res.userInfo.displayableId}
                        Status: ${res.status}
                        Expired: ${res.expiresOn}
                    """.trimIndent()
                    )
                    viewModel.getUserInfo()
                }
            }
        }
    }

    /**
     * Holds the latest result given to onSuccess, including failed ones.
     */
    private var authResult: AuthenticationResult? = null

    /**
     * The first access also assigns the base class's mViewModel, so the use at 129 makes sure
     * mViewModel is set before the DialogObserver is built.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(WelcomeViewModel::class.java).also { mViewModel = it }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding the result lets ADAL finish the interactive login and call the callback.
        Adal.authContext.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent?.extras?.getBundle("ACTIVITY_PARAMS")

        // A missing bundle or key counts as false.
        val cameFromLogout = extras?.getBoolean("CAME_FROM_LOGOUT") ?: false

        // Combined with OR, so the flag is never reset here, only raised.
        viewModel.requestInProgress.set(viewModel.requestInProgress.get() || cameFromLogout)

        // When a request is already in progress the alternate layout is used at once, with no
        // animation.
        setContentView(
            if (viewModel.requestInProgress.get()) R.layout.activity_welcome_alt else R.layout.activity_welcome
        )


        findViewById<CupButton>(ViewIds.login_btn).setOnClickListener {
            // On a rooted device the click does nothing, and refreshUi also hides this button.
            if (!CupApp.getInstance().isRooted()) {
                if (CupApp.getInstance().isNetworkAvailable()) {
                    setLoading(true)
                    launch {
                        Timber.d("Starting acquire token")
                        Adal.login(this@WelcomeActivity, callback)
                    }
                } else {
                    // With no network a short toast is shown instead.
                    val label = getAppString(R.string.popup_not_connected_title)
                    Toast.makeText(this, label, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // This handler has no root check; refreshUi hides the button when rooted.
        findViewById<CupButton>(ViewIds.registration_btn).setOnClickListener {
            if (CupApp.getInstance().isNetworkAvailable()) {
                goTo(
                    Screen.REGISTRATION,
                    false
                )
            } else {
                val label = getAppString(R.string.popup_not_connected_title)
                Toast.makeText(this, label, Toast.LENGTH_SHORT).show()
            }
        }


        findViewById<TextView>(ViewIds.forgot_password).setOnClickListener {
            ForgotPasswordDialog.newInstance().show(
                supportFragmentManager,
                "TAG.ForgotPasswordDialogFragment"
            )
        }

        // Animate into the alternate layout only the first time, otherwise just refresh the UI
        if (!viewModel.requestInProgress.getAndSet(true)) {
            // getAndSet returns the old value and stores true. A fresh launch reads false and
            // animates. A recreation, or a start after logout (already true from 129), reads true
            // and only refreshes.
            val welcomeConstraints = ConstraintSet()
            welcomeConstraints.clone(findViewById<ConstraintLayout>(ViewIds.root))
            val altConstraints = ConstraintSet()
            // The target constraints are read straight from the alternate layout resource.
            altConstraints.clone(this, R.layout.activity_welcome_alt)
            // The switch starts after 500 ms and then animates over 800 ms.
            findViewById<ConstraintLayout>(ViewIds.root).postDelayed({

                val transitionSet =
                    AutoTransition().apply {
                        setDuration(800)
                    }

                // beginDelayedTransition must come before applyTo for the constraint change to be
                // animated.
                TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(ViewIds.root), transitionSet)
                altConstraints.applyTo(findViewById(ViewIds.root))

                refreshUi()
            }, 500)
        } else
            refreshUi()

        viewModel.navigation.observe(this, Observer {
            it?.let {
                // goTo receives the target, whether the pair's second element is null, and that
                // element itself.
                goTo(it.first, it.second.isNull, it.second)
            }
        })


        viewModel.dialogLiveData.observe(this, DialogObserver(mViewModel, this, supportFragmentManager))

        viewModel.loading.observe(this, Observer {
            // A null value is treated as not loading.
            setLoading(it ?: false)
        })
    }

    private fun setLoading(loading: Boolean) {

        // Posted to the UI thread because it is also called from the authentication callback.
        runOnUiThread {

            val btnLogin = findViewById<CupButton>(ViewIds.login_btn)
            btnLogin.isEnabled = !loading
            val loadingLogin = findViewById<View>(ViewIds.loading_login)
            loadingLogin.show(loading)
        }
    }


    private fun refreshUi() {

        runOnUiThread {

            // The root check runs again on each refresh, and its result sets the visibility of all
            // three controls.
            val rooted = CupApp.getInstance().isRooted()

            findViewById<CupButton>(ViewIds.login_btn).show(!rooted)

            findViewById<CupButton>(ViewIds.registration_btn).show(
               !rooted
            )
            findViewById<TextView>(ViewIds.forgot_password).show(
               !rooted
            )

            // The welcome label text switches to the root variant on rooted devices.
            findViewById<ConstraintLayout>(ViewIds.root).findViewById<TextView>(ViewIds.welcome_label).text = getAppString(
    if (!rooted) R.string.welcome_label else R.string.welcome_root_label
)

            if (rooted) {
                // Only the root label gets up to ten lines.
                findViewById<ConstraintLayout>(ViewIds.root).findViewById<TextView>(ViewIds.welcome_label).maxLines = 10
            }
        }
    }
}
