/*
 * Forwards pairing requests to one PairingApi and returns Retrofit's Response unchanged. No status
 * is checked here, so callers must inspect isSuccessful and the body themselves. The object keeps
 * no state beyond the api reference, which is set once in init.
 */
package eu.jalvirix.cup_android.repository

import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.api.service.PairingApi
import eu.jalvirix.cup_android.models.api.OperationId
import eu.jalvirix.cup_android.models.api.PairingProcess
import eu.jalvirix.cup_android.models.api.StopPairingProcess

import retrofit2.Response

import okhttp3.ResponseBody

/**
 * Stateless singleton; all calls go through one shared PairingApi.
 */
object PairingRepository {

    /**
     * Assigned once in init and never replaced afterwards.
     */
    private val api: PairingApi

    init {
        // api is assigned before ensureInitialized runs, so it holds whatever getPairingApi
        // returns at class load.
        api = ApiClient.JsonProvider.getPairingApi()
        ApiClient.JsonProvider.ensureInitialized()
    }

    suspend fun createOperation(vin: String): Response<OperationId> {
        // Uses the API's default value for the first argument
        return api.startPairingProcess(vin = vin)
    }

    /**
     * Both ids go straight to the API call unchanged.
     */
    suspend fun getPairingProcess(vin: String, operationId: String): Response<PairingProcess> {
        return api.getPairingProcess(vin, operationId)
    }

    suspend fun stopPairing(vin: String, operationId: String): Response<ResponseBody> {
        // Only operationId is supplied to StopPairingProcess; the rest take the constructor's defaults.
        return api.stopPairingProcess(vin, StopPairingProcess(operationId))
    }

    suspend fun cancelOperation(vin: String): Response<ResponseBody> {
        // Delegates to checkOnline with the same argument; no request is built here.
        return api.checkOnline(vin)
    }

}
