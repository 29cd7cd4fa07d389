/*
 * Retrofit suspend endpoints for a user's paired vins; the user is named by the UserEmail header,
 * not by the path.
 */
package eu.jalvirix.cup_android.api.service

import eu.jalvirix.cup_android.models.api.pairedVin.PairedVin

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

import okhttp3.ResponseBody

/**
 * The same "cup/pairedVinList" path serves add and list; only the verb annotation separates them.
 * The user email is passed on every call.
 */
interface PairedVinApi {

    @POST("cup/pairedVinList")
    suspend fun addPairedVin(@Header("UserEmail") userEmail: String, @Body pairedVin: PairedVin): Response<ResponseBody>

    /**
     * Retrofit URL-encodes vin into the path segment.
     */
    @DELETE("cup/pairedVinList/{vin}")
    suspend fun removePairedVin(@Path("vin") vin: String, @Header("UserEmail") userEmail: String): Response<ResponseBody>

    /**
     * Only listing converts the body, into an array of PairedVin; add and remove return the raw
     * body.
     */
    @GET("cup/pairedVinList")
    suspend fun listPairedVins(@Header("UserEmail") userEmail: String): Response<Array<PairedVin>>

}
