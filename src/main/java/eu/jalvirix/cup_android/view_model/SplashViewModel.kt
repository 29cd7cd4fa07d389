package eu.jalvirix.cup_android.view_model

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.models.api.user.UserInfoResponse
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.session.UserSession
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class SplashViewModel : BaseViewModel() {

    private val userRepository: UserRepository
    private val screenLiveData: MutableLiveData<Pair<Screen, Bundle?>>
    private val userIdLiveData: MutableLiveData<String>

    private val loading = AtomicBoolean(false)

    init {
        userRepository = UserRepository
        screenLiveData = MutableLiveData()
        userIdLiveData = MutableLiveData()

        // On a rooted device the stored user id and the cached access token are cleared, so no
        // silent login is attempted and the user always starts at WELCOME.
        if (CupApp.context.isRooted) {
            UserSession.storedUserId = null
            UserSession.cachedAccessToken = null
            screenLiveData.value = Screen.WELCOME to null
        } else {
            val id = UserSession.storedUserId

            if (id != null) {
                Timber.d("User id found! Try to acquire token silently...")
                // No screen is emitted on this path; screenLiveData stays empty until loadUserInfo
                // posts a result.
                userIdLiveData.value = id
            } else {
                Timber.d("No user id found. Need active login")
                screenLiveData.value = Screen.WELCOME to null
            }
        }
    }

    /**
     * Emits the stored user id when a silent login can be attempted.
     */
    fun getUserId(): MutableLiveData<String> {
        return userIdLiveData
    }

    /**
     * Emits the screen to navigate to, together with its arguments.
     */
    fun getScreen(): MutableLiveData<Pair<Screen, Bundle?>> {
        return screenLiveData
    }

    /**
     * Fetches the user info and navigates to MAIN on success, to WELCOME otherwise.
     */
    fun loadUserInfo() {
        // The coroutine runs in this view model's scope (on the main thread), so onCleared
        // cancels it.
        scope.launch {
            val info = userRepository.getUserInfo()

            // A null result and a payload that is not a UserInfoResponse both lead to WELCOME.
            // Only a UserInfoResponse reaches MAIN and records a login.
            if (info == null) {
                Timber.e("User was null")
                screenLiveData.postValue(Screen.WELCOME to null)
            } else {
                val (data, errorCode) = info

                if (data is UserInfoResponse) {
                    Timber.d("Welcome ${data.name}!")

                    AnalyticsTracker.trackLogin(true)

                    screenLiveData.postValue(Screen.MAIN to null)
                } else {
                    Timber.e("Error fetching user info: $errorCode")

                    screenLiveData.postValue(Screen.WELCOME to null)
                }
            }
        }
    }

    fun getLoading() = loading
}
