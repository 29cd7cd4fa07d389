/*
 * Builds one Retrofit client lazily, with a default OkHttpClient and the shared Moshi converter,
 * and creates each service interface from it on first use. request wraps one suspend call and
 * turns its exceptions into NetworkCallback hooks and a null result. The base URL is read only
 * when retrofit is first built, so CupApp.instance must be set by then unless the System property
 * is given.
 */
package eu.jalvirix.cup_android.api

import com.cnhi.sitemanager.R
import com.squareup.moshi.Moshi
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.api.service.GdprApi
import eu.jalvirix.cup_android.api.service.PairedVinApi
import eu.jalvirix.cup_android.api.service.PairingApi
import eu.jalvirix.cup_android.api.service.UserApi
import timber.log.Timber
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException

/**
 * The REST client of the backend. Its base URL is a setting: the System property `cup.api.url`
 * when given, else the string resource api_base_url.
 */
object ApiClient {

    /**
     * Hooks of one request. An exception calls the matching error hook and the request yields
     * null; a response whose code handleCode accepts is handed to onCode.
     */
    interface NetworkCallback {
        fun onOffline(code: Int? = null) {}
        fun onTimeout(code: Int? = null) {}
        fun onGeneralException(code: Int? = null) {}
        /**
         * false by default, so onCode fires only for callbacks that override it.
         */
        fun handleCode(code: Int): Boolean = false
        fun onCode(code: Int) {}
    }

    object JsonProvider {
        fun getAppName() = "cup"

        fun getAppModuleName() = "cup-android"

        fun getPairingApi(): PairingApi = pairingApi

        /**
         * Touching retrofit runs its lazy initializer now instead of at the first API call.
         */
        fun ensureInitialized() {
            retrofit
        }
    }

    val moshi: Moshi = Moshi.Builder().build()

    private val baseUrl: String
        get() = System.getProperty("cup.api.url") ?: CupApp.instance.getString(R.string.api_base_url)

    /**
     * Kotlin's default lazy runs this block once, even if several threads reach it at the same
     * time.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    val userApi: UserApi by lazy { retrofit.create(UserApi::class.java) }
    val gdprApi: GdprApi by lazy { retrofit.create(GdprApi::class.java) }
    val pairedVinApi: PairedVinApi by lazy { retrofit.create(PairedVinApi::class.java) }
    private val pairingApi: PairingApi by lazy { retrofit.create(PairingApi::class.java) }

    suspend fun <T> request(
        networkCallback: NetworkCallback?,
        block: suspend () -> Response<T>
    ): Response<T>? = try {
        block().also {
            // handleCode sees every status, success included; the response is returned whether or
            // not it was accepted.
            if (networkCallback?.handleCode(it.code()) == true) networkCallback.onCode(it.code())
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into onGeneralException by the
        // last catch.
        throw e
    } catch (e: SocketTimeoutException) {
        Timber.d(e)
        networkCallback?.onTimeout()
        null
    } catch (e: IOException) {
        Timber.d(e)
        networkCallback?.onOffline()
        null
    } catch (e: Exception) {
        Timber.d(e)
        networkCallback?.onGeneralException()
        null
    }
}
