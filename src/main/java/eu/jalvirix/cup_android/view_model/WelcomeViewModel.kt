/*
 * Drives the welcome screen: it fetches the signed-in user's info and sends the UI to the main
 * screen or to registration, or queues a dialog, and it runs the forgot-password request. Results
 * reach the UI only through the navigation and loading LiveData plus dialogs passed to
 * enqueueDialog. Work runs as coroutines in the inherited scope, and every LiveData update uses
 * postValue, so callbacks and results may arrive off the main thread. Network failures go either
 * to the shared handler from createNetworkErrorCallback or to dialogs built by resolveWithDialog.
 */
package eu.jalvirix.cup_android.view_model

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.api.ApiClient.NetworkCallback
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.models.api.user.ForgotPasswordRequestData
import eu.jalvirix.cup_android.models.api.user.UserInfoError
import eu.jalvirix.cup_android.models.api.user.UserInfoPartial
import eu.jalvirix.cup_android.models.api.user.UserInfoResponse
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.ui.RegistrationActivity
import timber.log.Timber
import java.util.Locale
import java.util.MissingResourceException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WelcomeViewModel : BaseViewModel() {
    /**
     * UserRepository is assigned as is, with no instance created, so it is a Kotlin object shared
     * by every view model that uses it.
     */
    private val repository: UserRepository = UserRepository

    /**
     * Observers get the target screen plus optional extras; MAIN and the plain registration route
     * from the login error dialog carry a null bundle.
     */
    val navigation: MutableLiveData<Pair<Screen, Bundle?>> = MutableLiveData()

    val requestInProgress = AtomicBoolean(false)
    val loading = MutableLiveData<Boolean>()
    /**
     * The repository returns a pair whose first value is a parsed body and whose second is an
     * error code. The when below picks the flow by the runtime type of the first value. If the
     * whole result is null, only the loading flag is cleared.
     */
    fun getUserInfo() {
        scope.launch {
            repository.getUserInfo(object : NetworkCallback {
                override fun onTimeout(resultCode: Int?) {
                    // Timeouts, offline and general exceptions all go to the shared network error
                    // handler.
                    createNetworkErrorCallback().onTimeout(resultCode)
                }

                override fun onOffline(resultCode: Int?) {
                    createNetworkErrorCallback().onOffline(resultCode)
                }

                override fun onGeneralException(resultCode: Int?) {
                    createNetworkErrorCallback().onGeneralException(resultCode)
                }

                // Some error codes should be treated specially; processed in the result handling below
                override fun handleCode(statusCode: Int): Boolean = statusCode in arrayOf(409, 206)

                // Left empty: codes accepted by handleCode are acted on through the returned pair
                // below.
                override fun onCode(resultCode: Int) {}
            })?.apply {
                first.apply {
                    when (this) {
                        is UserInfoPartial -> {
                            Timber.d("Registration incomplete 206")

                            // The partial user is serialized with the shared Moshi instance so it
                            // can travel to the registration screen as a plain string extra.
                            val partialJson = ApiClient.moshi.adapter(UserInfoPartial::class.java).toJson(this)
                            navigation.postValue(Screen.REGISTRATION to Bundle().apply {
                                putSerializable("REGISTRATION_TYPE", RegistrationActivity.RegistrationType.PARTIAL_INFO)
                                putString(RegistrationActivity.ExtraKey.PARTIAL_JSON.name, partialJson)
                            })
                        }
                        is UserInfoResponse -> {
                            Timber.d("Welcome $name!")
                            AnalyticsTracker.trackLogin(false)
                            navigation.postValue(Screen.MAIN to null)
                        }
                        is UserInfoError -> {
                            Timber.d("Registration needed 409")

                            // The dialog cannot be cancelled, and loading is cleared only on
                            // dismiss, so the spinner stays until the user picks an option. The
                            // positive button starts email-only registration, prefilled with
                            // content, or with an empty string when content is null.
                            GeneralDialog.newInstance(
                                R.string.registration_needed_title,
                                R.string.registration_needed_desc,
                                R.string.register,
                                R.string.close
                            )
                                .onPositive {
                                    navigation.postValue(Screen.REGISTRATION to Bundle().apply {
                                        putSerializable("REGISTRATION_TYPE", RegistrationActivity.RegistrationType.EMAIL_ONLY)
                                        putString(RegistrationActivity.ExtraKey.EMAIL.name, content ?: "")
                                    })
                                }
                                .onNegative {}
                                .apply {
                                    isCancelable = false
                                }
                                .onDismiss {
                                    loading.postValue(false)
                                }
                                .also { enqueueDialog(it to "REGISTRATION_NEEDED") }
                        }
                        // No body was parsed. The second value of the pair is shown to the user as
                        // the error code.
                        null -> {
                            val errorCode = second
                            loading.postValue(false)
                            showLoginErrorDialog(errorCode)
                        }
                    }
                }
            } ?: loading.postValue(false)
        }
    }


    /**
     * A null errorCode gives null bodyParams; a code of 500 gives a single parameter "500" for the
     * description text.
     */
    private fun showLoginErrorDialog(errorCode: Int?) {
        GeneralDialog.newInstance(
            R.string.request_failed_title,
            R.string.error_login_popup_desc,
            R.string.register,
            R.string.close,
            bodyParams = errorCode?.toString()?.let { arrayListOf(it) }
        )
            .onPositive {
                navigation.postValue(Screen.REGISTRATION to null)
            }
            .onNegative {}.also { enqueueDialog(it to "LOGIN_ERROR_REGISTRATION_NEEDED") }
    }

    /**
     * The language list is requested with async, so it loads while the device locale is read. The
     * request then uses the device's three-letter language if the server lists it, else "eng".
     */
    fun forgotPassword(recaptcha: String, email: String) {
        scope.launch {

            //requesting language list
            val languages = async { repository.getLanguages(email) }

            var localeLanguage: String? = null
            try {
                // isO3Language throws MissingResourceException when the locale has no three-letter
                // code. The value then stays null, no isoCode matches, and the fallback is used.
                localeLanguage = Locale.getDefault().isO3Language
            } catch (ex: MissingResourceException) {
                Timber.d(ex)
            }

            Timber.d("localeLanguage: $localeLanguage")

            // For a German default locale, "deu" is kept only if an entry with isoCode "deu"
            // exists. A null list or no match gives "eng".
            localeLanguage = languages.await()?.find { it.isoCode == localeLanguage }?.isoCode ?: run {

                Timber.w("Using default language: eng")
                "eng"
            }

            val requestData = ForgotPasswordRequestData(email, localeLanguage)

            repository.forgotPassword(
                recaptcha,
                requestData,
                object : NetworkCallback {
                    // Only 404 reaches onCode; it means no account exists for the given
                    // email.
                    override fun handleCode(statusCode: Int): Boolean = statusCode in arrayOf(404)

                    // Only 404 gets here, and it is answered with the wrong-email dialog.
                    override fun onCode(resultCode: Int) {
                        if (resultCode == 404) {
                            resolveWithDialog(
                                R.string.forgot_failed_title,
                                R.string.forgot_failed_wrong_mail_desc,
                                tag = "onForgotNotExistException"
                            )
                        }
                    }

                    override fun onTimeout(resultCode: Int?) {
                        resolveWithDialog(
                            R.string.forgot_failed_title,
                            R.string.request_failed_desc,
                            descriptionArgs = arrayListOf(resultCode.toString()),
                            tag = "onTimeout"
                        )
                    }

                    override fun onOffline(resultCode: Int?) {
                        createNetworkErrorCallback().onTimeout()
                    }

                    override fun onGeneralException(resultCode: Int?) {
                        resolveWithDialog(
                            R.string.forgot_failed_title,
                            R.string.request_failed_desc,
                            descriptionArgs = arrayListOf(resultCode.toString()),
                            tag = "onGeneralException"
                        )
                    }
                }
            ).let { response ->
                if (response?.code() == 200) {
                    Timber.d("forgotPassword: success!")

                    resolveWithDialog(
                        R.string.forgot_success_title,
                        R.string.forgot_success_desc,
                        tag = "onForgotPswSuccess"
                    )
                } else Timber.e("forgotPassword: error")
            }


        }
    }

    /**
     * Warnings from the base class are logged at debug level, not warning level.
     */
    override fun logWarning(msg: String) {
        Timber.d(msg)
    }
}
