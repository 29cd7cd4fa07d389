package eu.jalvirix.cup_android.repository;

import eu.jalvirix.cup_android.api.ApiClient;
import eu.jalvirix.cup_android.api.service.PairingApi;
import eu.jalvirix.cup_android.models.api.OperationId;
import eu.jalvirix.cup_android.models.api.PairingProcess;
import eu.jalvirix.cup_android.models.api.StopPairingProcess;

import f.t;

import kotlin.d0.d_2;

import okhttp3.ResponseBody;

/**
 * Stateless singleton; all calls go through one shared PairingApi.
 */
public final class PairingRepository {

    public static final PairingRepository INSTANCE = new PairingRepository();
    private static final PairingApi api;

    static {
        // api is assigned before ensureInitialized runs, so it holds whatever getPairingApi
        // returns at class load.
        api = ApiClient.JsonProvider.getPairingApi();
        ApiClient.JsonProvider.ensureInitialized();
    }

    private PairingRepository() {
    }

    public final Object createOperation(String str, d_2<? super t<OperationId>> continuation) {
        // Uses the API's default value for the first argument
        return PairingApi.PairingApiDefaults.startPairingProcess(api, null, str, continuation, 1, null);
    }

    public final Object startPairing(String str, String str2, d_2<? super t<PairingProcess>> continuation) {
        return api.getPairingProcess(str, str2, continuation);
    }

    public final Object stopPairing(String str, String str2, d_2<? super t<ResponseBody>> continuation) {
        // Only str2 is supplied to StopPairingProcess; the rest take the constructor's defaults.
        return api.stopPairingProcess(str, new StopPairingProcess(str2, null, 2, null), continuation);
    }

    public final Object cancelOperation(String str, d_2<? super t<ResponseBody>> continuation) {
        // Delegates to checkOnline with the same argument; no request is built here.
        return api.checkOnline(str, continuation);
    }

}
