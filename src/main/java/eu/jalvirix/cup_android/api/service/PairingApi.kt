package eu.jalvirix.cup_android.api.service

import eu.jalvirix.cup_android.models.api.OperationId
import eu.jalvirix.cup_android.models.api.OsType
import eu.jalvirix.cup_android.models.api.PairingProcess
import eu.jalvirix.cup_android.models.api.StopPairingProcess
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Describes the vehicle pairing endpoints
 */
interface PairingApi {
    /**
     * Starts a new pairing process and provides an operation id to be polled
     */
    @POST("cup/v1/asset/{vin}/startPairingProcess")
    suspend fun startPairingProcess(@Body type: OsType = OsType(), @Path("vin") vin: String,): Response<OperationId>

    /**
     * Stops the pairing process
     */
    @POST("cup/v1/asset/{vin}/stopPairingProcess")
    suspend fun stopPairingProcess(@Path("vin") vin: String, @Body stopPairingProcess: StopPairingProcess): Response<ResponseBody>

    /**
     * Fetches the pairing process for the given operation id
     */
    @GET("cup/v1/asset/{vin}/pairingProcess/{operationId}")
    suspend fun getPairingProcess(@Path("vin") vin: String, @Path("operationId") operationId: String): Response<PairingProcess>

    /**
     * Checks whether the vehicle is online
     */
    @GET("cup/v1/asset/{vin}/checkOnline")
    suspend fun checkOnline(@Path("vin") vin: String): Response<ResponseBody>
}
