/*
 * Declares Retrofit calls for registration, password reset, the logged-in user's profile and
 * password, and lists of countries, states and languages. Every call sends a ConsumerId header,
 * which defaults to the interface's own getConsumerId. The logged-user calls also send a bearer
 * token read from UserSession at call time, so a token must be cached before calling them. Paths
 * starting with a slash resolve from the host root, while the two user/ paths are appended to the
 * base URL's path.
 */
package eu.jalvirix.cup_android.api.service

import eu.jalvirix.cup_android.models.api.user.ForgotPasswordRequestData
import eu.jalvirix.cup_android.models.api.user.GetCountriesResponse
import eu.jalvirix.cup_android.models.api.user.GetLanguagesResponse
import eu.jalvirix.cup_android.models.api.user.GetStatesResponse
import eu.jalvirix.cup_android.models.api.user.PutChangePasswordRequest
import eu.jalvirix.cup_android.models.api.user.PutUserInfoRequest
import eu.jalvirix.cup_android.models.api.user.RegisterUserRequestData
import eu.jalvirix.cup_android.session.UserSession
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Describes the user endpoints
 */
interface UserApi {

    /**
     * Callers must supply the reCAPTCHA key; only ConsumerId has a default.
     */
    @POST("user/registeruserrequest")
    suspend fun registerUserRequest(
        @Header("ConsumerId") consumerId: String = getConsumerId(),
        @Header("recaptchaAndroidRequestKey") recaptchaKey: String,
        @Body data: RegisterUserRequestData
    ): Response<ResponseBody>

    @POST("user/forgotpswrequest")
    suspend fun forgotPasswordRequest(
        @Header("ConsumerId") consumerId: String = getConsumerId(),
        @Header("recaptchaAndroidRequestKey") recaptchaKey: String,
        @Body data: ForgotPasswordRequestData
    ): Response<ResponseBody>

    /**
     * The default Authorization value is built from the cached access token at call time; if none is
     * cached, the header reads "Bearer null".
     */
    @GET("/logged-user/userinfo")
    suspend fun getUserInfo(
        @Header("Authorization") bearerToken: String = "Bearer ${UserSession.cachedAccessToken}",
        @Header("ConsumerId") consumerId: String = getConsumerId()
    ): Response<ResponseBody>

    /**
     * Uses the same header defaults as getUserInfo; only the body has to be passed.
     */
    @PUT("/logged-user/userinfo")
    suspend fun updateUserInfo(
        @Header("Authorization") bearerToken: String = "Bearer ${UserSession.cachedAccessToken}",
        @Header("ConsumerId") consumerId: String = getConsumerId(),
        @Body data: PutUserInfoRequest
    ): Response<ResponseBody>

    @PUT("/logged-user/changepsw")
    suspend fun changePassword(
        @Header("Authorization") bearerToken: String = "Bearer ${UserSession.cachedAccessToken}",
        @Header("ConsumerId") consumerId: String = getConsumerId(),
        @Body data: PutChangePasswordRequest
    ): Response<ResponseBody>

    @GET("/countries")
    suspend fun getCountries(
        @Header("ConsumerId") consumerId: String = getConsumerId(),
    ): Response<Array<GetCountriesResponse>>

    /**
     * The country value goes into the query string; for example, country = "IT" requests
     * /states?country=IT.
     */
    @GET("/states")
    suspend fun getStatesForCountry(
        @Header("ConsumerId") consumerId: String = getConsumerId(),
        @Query("country") country: String
    ): Response<Array<GetStatesResponse>>

    @GET("/languages")
    suspend fun getLanguages(
        @Header("ConsumerId") consumerId: String = getConsumerId(),
    ): Response<Array<GetLanguagesResponse>>

    /**
     * Returns the same constant on every call, and it is evaluated again for each request that
     * omits ConsumerId.
     */
    private fun getConsumerId(): String = "YOUR_CONSUMER_ID"

}
