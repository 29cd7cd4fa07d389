/*
 * Declares a single Retrofit call that fetches the GDPR form descriptor. It sends fixed JSON and
 * charset headers, plus app, module and locale headers that are computed each time the call is
 * made.
 */
package eu.jalvirix.cup_android.api.service

import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.models.api.user.GdprForm
import eu.jalvirix.cup_android.privacy.LocaleHelper
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * Describes the GDPR endpoint
 */
interface GdprApi {
    /**
     * The leading slash makes this path resolve from the host root, replacing any path in the base
     * URL.
     */
    @GET("/v1/gdpr/api/v1/form-descriptor")
    suspend fun getGdpr(
        @Header("charset") charset: String = "utf-8",
        @Header("app") app: String = ApiClient.JsonProvider.getAppName(),
        @Header("Accept") acceptHeader: String = "application/json",
        @Header("lang") lang: String = LocaleHelper.localeTag,
        @Header("Content-Type") contentType: String = "application/json",
        @Header("app_module") appModule: String = ApiClient.JsonProvider.getAppModuleName()
    ): Response<GdprForm>
}
