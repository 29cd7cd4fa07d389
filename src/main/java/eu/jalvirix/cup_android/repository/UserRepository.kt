/*
 * Fetches user data from the API and keeps it in memory: the signed-in user, languages keyed by
 * one territory id, countries with a fetch time, and states by country and by ISO code.
 * getUserInfo parses the response according to its status code. On 200 it loads the states for the
 * user's country and then posts the user on the main dispatcher. updateUserInfo and setCustomRole
 * change the user only through postUserInfo, which writes both cachedUserInfo and the LiveData.
 * The remaining calls forward a request and return its raw Response or null.
 */
package eu.jalvirix.cup_android.repository

import android.os.SystemClock
import android.text.format.DateUtils.HOUR_IN_MILLIS
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.api.Resource
import eu.jalvirix.cup_android.api.service.GdprApi
import eu.jalvirix.cup_android.api.service.UserApi
import eu.jalvirix.cup_android.models.api.user.ForgotPasswordRequestData
import eu.jalvirix.cup_android.models.api.user.GdprForm
import eu.jalvirix.cup_android.models.api.user.GetCountriesResponse
import eu.jalvirix.cup_android.models.api.user.GetLanguagesResponse
import eu.jalvirix.cup_android.models.api.user.GetStatesResponse
import eu.jalvirix.cup_android.models.api.user.PutChangePasswordRequest
import eu.jalvirix.cup_android.models.api.user.PutUserInfoRequest
import eu.jalvirix.cup_android.models.api.user.RegisterUserRequestData
import eu.jalvirix.cup_android.models.api.user.UserInfoError
import eu.jalvirix.cup_android.models.api.user.UserInfoPartial
import eu.jalvirix.cup_android.models.api.user.UserInfoResponse
import eu.jalvirix.cup_android.privacy.isOnMainThread
import eu.jalvirix.cup_android.session.UserSession
import retrofit2.Response
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

object UserRepository {
    /**
     * Assigned only in postUserInfo, which posts the same value to userInfoLiveData, so the cache
     * and observers stay in step.
     */
    @Volatile
    private var cachedUserInfo: UserInfoResponse? = null
    private val userService: UserApi = ApiClient.userApi

    /**
     * Holds a single territory. A request for another territory replaces the pair, so switching
     * back fetches again.
     */
    private var cachedLanguages: Pair<String, Array<GetLanguagesResponse>>? = null
    /**
     * The Long is a SystemClock.elapsedRealtime() value in milliseconds, taken when the countries
     * arrived.
     */
    private var cachedCountries: Pair<Long, Array<GetCountriesResponse>>? = null

    private val gdprService: GdprApi = ApiClient.gdprApi

    /**
     * setCustomRole holds this lock around its update. Kotlin's Mutex is not reentrant, so calling
     * setCustomRole while already holding it suspends forever.
     */
    val mutex = Mutex()

    private val userInfoLiveData = MutableLiveData<UserInfoResponse>()
    /**
     * The identity map gives callers a read-only view. Being a mediator, it only passes values on
     * while it has an active observer.
     */
    val loggedUserLiveData: LiveData<UserInfoResponse> = Transformations.map(userInfoLiveData) { it }
    private val statesByCountry = mutableMapOf<String, Array<GetStatesResponse>>()
    /**
     * Merges the states of every country loaded so far. A later country with the same isoCode
     * overwrites the earlier entry.
     */
    val statesByCode = mutableMapOf<String, GetStatesResponse>()

    /**
     * Returns null when the request yields nothing or parsing throws. 206 gives a UserInfoPartial,
     * 409 an UserInfoError read from errorBody(), and any other non-200 value gives a null first element.
     * Only a parsed 200 reaches the cache.
     */
    suspend fun getUserInfo(networkCallback: ApiClient.NetworkCallback? = null): Pair<Any?, Int?>? {
        val response = ApiClient.request(networkCallback = networkCallback) {
            userService.getUserInfo()
        }

        Timber.e("isMainThread ${isOnMainThread()}")
        // A null response returns null here, before the try, so only the parsing below is guarded.
        val code = response?.code() ?: return null
        try {
            if (code == 206) {
                // Only the 206 branch reads leniently; the 200 and 409 adapters use strict
                // parsing.
                val adapter = ApiClient.moshi.adapter(UserInfoPartial::class.java).lenient()
                // A null body throws here, is caught below, and turns into a null result.
                val userInfoPartial = adapter.fromJson(response.body()!!.string())
                return Pair(userInfoPartial, code)
            } else if (code == 409) {
                val adapter = ApiClient.moshi.adapter(UserInfoError::class.java)
                val errorResponse = adapter.fromJson(response.errorBody()!!.string())
                return Pair(errorResponse, code)
            } else if (code != 200) {
                return Pair(null, code)
            }

            val adapter = ApiClient.moshi.adapter(UserInfoResponse::class.java)
            val userInfoResponse = adapter.fromJson(response.body()!!.string())

            // The states are awaited before posting, so statesByCode already holds the user's
            // country when observers see the new value. If either call throws, the catch returns
            // null and nothing is posted.
            userInfoResponse?.let {
                withContext(Dispatchers.Main) {
                    getStatesForCountry(it.country)
                    postUserInfo(it)
                }
            }
            return Pair(userInfoResponse, code)
        } catch (e: Exception) {
            Timber.d(e)
            return null
        }

    }

    /**
     * Returns the parsed body when there is one. With Retrofit, a non-2xx response has a null
     * body(), so it gives null here like a failed request.
     */
    suspend fun getGdpr(): GdprForm? {
        ApiClient.request(networkCallback = null) {
            gdprService.getGdpr()
        }?.body()?.let {
            Timber.d(it.toString())
            return it
        }

        return null
    }


    /**
     * Every path posts a value. A failure reposts the unchanged cached user. A 200 posts the
     * cached user with applyUpdate applied, or null when no user was cached.
     */
    suspend fun updateUserInfo(userUpdate: PutUserInfoRequest): Resource<ResponseBody?> {
        val response = ApiClient.request(networkCallback = null) {
            userService.updateUserInfo(data = userUpdate)
        }
        return if (response == null) {
            postUserInfo(cachedUserInfo)
            Timber.e("Request of update user is failed")
            Resource.Failure("Network error")
        } else {
            if (response.code() != 200) {
                postUserInfo(cachedUserInfo)
                Timber.e("Updating user is failed")
                Resource.Failure("Error code: ${response.code()}")
            } else {
                postUserInfo(cachedUserInfo?.applyUpdate(userUpdate))
                Resource.Success(response.body())
            }
        }
    }

    /**
     * Shares the object monitor with postUserInfo, so a read never lands between the field write
     * and the post.
     */
    @Synchronized
    fun getCachedUserInfo() = cachedUserInfo

    /**
     * Sets role to the resource entry name of role_other. With no cached user, null is posted.
     */
    suspend fun setCustomRole() {
        UserRepository.mutex.lock(null)
        try {
            postUserInfo(cachedUserInfo?.copy(role = roleNames.getValue(R.string.role_other)))
        } finally {
            UserRepository.mutex.unlock(null)
        }
    }

    /**
     * postValue may be called from any thread. If several posts happen before the main thread
     * runs, observers receive only the last one.
     */
    @Synchronized
    private fun postUserInfo(value: UserInfoResponse?) {
        cachedUserInfo = value
        userInfoLiveData.postValue(cachedUserInfo)
    }

    // role string resource id -> resource entry name
    private val roleNames = mutableMapOf<Int, String>().apply {
        arrayOf(
            R.string.role_customer_operator,
            R.string.role_customer_manager,
            R.string.role_dealer_admin,
            R.string.role_dealer_tech,
            R.string.role_cnh_trainer,
            R.string.role_cnh_support,
            R.string.role_cnh_marketing,
            R.string.role_other
        ).associateTo(this) { it to CupApp.instance.context.resources.getResourceEntryName(it) }
        // Only getValue uses this default, mapping an unknown id to the entry name of role_other;
        // get and [] still return null. The map is built when the object initializes, so
        // CupApp.instance must exist before UserRepository is first touched.
        withDefault { CupApp.instance.context.resources.getResourceEntryName(R.string.role_other) }
    }

    fun getRoleNames() = roleNames

    suspend fun registerOrUpdateUser(
        verificationId: String?,
        props: Any?,
        networkCallback: ApiClient.NetworkCallback?,
        registerWithoutMailVerification: Boolean
    ): Response<ResponseBody>? {
        // A false flag sends props as a PUT of user info, and a true flag registers with the
        // recaptcha key, using an empty string when it is null. props must be of the type its
        // branch casts to, or the cast throws ClassCastException.
        return if (!registerWithoutMailVerification) {
            ApiClient.request(networkCallback = networkCallback) {
                userService.updateUserInfo(data = props as PutUserInfoRequest)
            }
        } else {
            ApiClient.request(networkCallback = networkCallback) {
                userService.registerUserRequest(
                    recaptchaKey = verificationId.orEmpty(),
                    data = props as RegisterUserRequestData
                )
            }
        }
    }

    /**
     * Only non-null bodies are cached, and there is no expiry. A failed fetch returns null and is
     * retried on the next call, while a second call for the same id is served from
     * statesByCountry.
     */
    suspend fun getStatesForCountry(h3TerritoryId: String): Array<GetStatesResponse>? {
        statesByCountry[h3TerritoryId]?.also {
            Timber.d("States from cache!")
            return it
        }

        ApiClient.request(networkCallback = null) {
            userService.getStatesForCountry(country = h3TerritoryId)
        }?.body()?.also {
            Timber.d("States from server!")
            statesByCountry[h3TerritoryId] = it
            for (state in it) {
                statesByCode[state.isoCode] = state
            }
            return it
        }

        return null
    }


    suspend fun forgotPassword(
        recaptchaKey: String,
        forgotPasswordRequestData: ForgotPasswordRequestData,
        networkCallback: ApiClient.NetworkCallback?
    ): Response<ResponseBody>? {
        return ApiClient.request(networkCallback = networkCallback) {
            userService.forgotPasswordRequest(
                recaptchaKey = recaptchaKey,
                data = forgotPasswordRequestData
            )
        }
    }

    /**
     * The territory id is not sent to the service; it only decides cache reuse. For example, "A"
     * fetches, "A" again hits the cache, "B" fetches and replaces the pair, and "A" then fetches
     * once more.
     */
    suspend fun getLanguages(h3TerritoryId: String): Array<GetLanguagesResponse>? {
        cachedLanguages?.also {
            val (prevH3, cachedLanguages) = it
            if (h3TerritoryId == prevH3) {
                Timber.d("From cache!")
                return cachedLanguages
            }
        }

        ApiClient.request(networkCallback = null) {
            userService.getLanguages()
        }?.body()?.let {
            Timber.d("From server!")
            cachedLanguages = Pair(h3TerritoryId, it)
            return it
        }

        return null
    }

    suspend fun getCountries(): Array<GetCountriesResponse>? {
        val nowTimestamp = SystemClock.elapsedRealtime()
        cachedCountries?.also {
            val (prevTimestamp, cachedCountries) = it
            // the cached countries are reused for ten minutes
            if (nowTimestamp - prevTimestamp < HOUR_IN_MILLIS / 6) {
                Timber.d("Countries from cache!")
                return cachedCountries
            }
        }

        ApiClient.request(networkCallback = null) {
            userService.getCountries()
        }?.body()?.let {
            Timber.d("Countries from server!")
            // The timestamp is taken again after the response arrives, so the ten minutes count
            // from receipt, not from the start of the request.
            cachedCountries = Pair(SystemClock.elapsedRealtime(), it)
            return it
        }

        return null
    }

    suspend fun changePassword(request: PutChangePasswordRequest): Response<ResponseBody>? {
        // Without a cached access token no request is sent, and the null result looks the same as a
        // failed request.
        return if (UserSession.cachedAccessToken == null) null
        else ApiClient.request(networkCallback = null) {
            userService.changePassword(data = request)
        }
    }
}
