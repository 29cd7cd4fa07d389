/*
 * Handles the device's session with the gateway server: a per-install device id, login, logout and
 * fetching capabilities denied per application. Login sends the credentials with the device id
 * and, on success, keeps the token from the response headers in authToken. Later requests read
 * that token and send it in the X-ExComGw-Auth-Token header. Logout clears it on success. Each
 * request goes through NetworkManager, and each result reaches the caller through the completion
 * callback.
 */
package com.dorvera.moblibexcomgateway.control.authentication

import android.content.Context
import android.util.Log
import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

internal const val PREF_UNIQUE_ID = "PREF_UNIQUE_ID"

object AuthenticationManager {

    private val LOG_TAG = AuthenticationManager::class.java.simpleName
    /**
     * Memory cache of the device id, so shared preferences are read at most once per process once
     * a value exists.
     */
    private var uniqueId: String? = null
    const val authTokenId = "X-ExComGw-Auth-Token"
    /**
     * Set by login and set to null by a successful logout. A failed logout keeps the old token.
     */
    var authToken: String? = null

    /**
     * Returns the cached id, or loads it from preferences, or creates a random UUID and saves it.
     * apply() writes to disk in the background, but the in-memory value is set first, so repeat
     * calls in the same process always return the same id.
     */
    @Synchronized fun id(context: Context) = uniqueId ?: synchronized(AuthenticationManager) {
        val sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE)
        uniqueId = sharedPrefs.getString(PREF_UNIQUE_ID, null)
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString()
            with (sharedPrefs.edit()) {
                putString(PREF_UNIQUE_ID, uniqueId)
                apply()
            }
        }
        // Non-null here because the branch above assigns it whenever preferences held nothing.
        return@synchronized uniqueId!!
    }

    /**
     * JSONException can only come from building the request body. Network failures arrive as a
     * non-success outcome in the callback.
     */
    @Synchronized @Throws(JSONException::class)
    fun performAuthentication(context: Context, username:String, password:String, completion: (ECGResult<ECGConstants.Outcome, String?>) -> Unit ) {

        val reqBody = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("deviceId", id(context))
        }.toString()

        val httpRequest = Request.Builder()
                .url(NetworkManager.getInstance().defaultUrlString + ":" + NetworkManager.getInstance().defaultPort + "/" + TypeOfRequest.LOGIN.URI)
                .method("POST", RequestBody.create(MediaType.parse("application/json"), reqBody))
                .addHeader("Accept", "application/json")
                .build()

        // On success the token is read from the response header map in extra.extra. If that header
        // is absent, authToken becomes null and the caller gets null with a success outcome.
        NetworkManager.getInstance().performHttpRequest(httpRequest, httpRequest.method()) { json ->

            if ((json.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code)) {
                @Suppress("UNCHECKED_CAST")
                val headers = json.extra?.extra as MutableMap<String, String>?

                authToken = headers?.get(authTokenId)
                completion(ECGResult(json.outcome, authToken))
            }
            else {
                completion(ECGResult(json.outcome, null))
            }
        }
    }

    @Synchronized fun getDeniedCapabilities(completion: (ECGResult<ECGConstants.Outcome, HashMap<String, Array<String>>?>) -> Unit) {

        val httpRequest = Request.Builder()
                .url(NetworkManager.getInstance().defaultUrlString + ":" + NetworkManager.getInstance().defaultPort + "/" + TypeOfRequest.GET_DENIED_CAPABILITIES.URI)
                .method("GET", null)
                .addHeader("Content-Type", "application/json")
                .apply {
                    if (authToken != null)
                        addHeader(authTokenId, authToken!!)
                    // header() replaces earlier values of the same name. When there is no token,
                    // only a warning is logged and the request is still sent without it.
                    authToken?.let { header(authTokenId, it) } ?: Log.w(LOG_TAG, "authToken was null")
                }
                .build()
        NetworkManager.getInstance().performHttpRequest(httpRequest, httpRequest.method()) { json ->
            when (json.outcome.code) {
                ECGConstants.AssertMessages.ECG_SUCCESS.code -> {

                    val bytes = json.extra?.body
                    val map: HashMap<String, Array<String>>? = try {
                        // The body must be a JSON array of objects. For example,
                        // [{"application":"a","capabilities":["x","y"]}] gives {a=[x, y]}. A
                        // missing "application" becomes the key "", a missing "capabilities"
                        // becomes an empty array, and a repeated application name keeps the last
                        // entry.
                        val arrayObj = JSONArray(String(bytes ?: byteArrayOf(), charset = Charsets.UTF_8))
                            (0 until arrayObj.length()).map { arrayObj[it] as JSONObject }.map { Pair(it.optString("application", ""), it.optJSONArray("capabilities")?.run { (0 until this.length()).map { this[it] as String }.toTypedArray() } ?: arrayOf()) }.toMap(LinkedHashMap()).run { HashMap(this) }
                    } catch (e: JSONException) {
                        // A body that does not parse is reported as a generic ECG_ERROR. The
                        // return stops the success callback below from also firing.
                        completion(ECGResult(ECGConstants.Outcome().apply {
                            code = ECGConstants.ErrorMessages.ECG_ERROR.code
                            description = ECGConstants.ErrorMessages.ECG_ERROR.description
                        }, null))
                        return@performHttpRequest
                    }
                    completion(ECGResult(json.outcome, map))
                }
                ECGConstants.AssertMessages.WRITE_OK.code -> {
                    // A write acknowledgement is not reported to the caller
                }
                else -> {
                    completion(ECGResult(json.outcome, null))
                }
            }
        }
    }

    @Synchronized fun performLogout(completion: (ECGResult<ECGConstants.Outcome, Unit?>) -> Unit) {

        val httpRequest = Request.Builder()
                .url(NetworkManager.getInstance().defaultUrlString + ":" + NetworkManager.getInstance().defaultPort + "/" + TypeOfRequest.LOGOUT.URI)
                .method("POST", RequestBody.create(MediaType.parse("application/json"), ByteArray(0)))
                .apply {
                    if (authToken != null)
                        addHeader(authTokenId, authToken!!)
                }
                .build()

        NetworkManager.getInstance().performHttpRequest(httpRequest, httpRequest.method()) { json ->

            if (json.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                authToken = null
            }
            completion(ECGResult(json.outcome, null))
        }
    }

    /**
     * Each URI is appended to the default URL and port as base:port/URI.
     */
    enum class TypeOfRequest(val URI: String) {
        LOGIN("ExComGw/login"),
        LOGOUT("ExComGw/logout"),
        GET_DENIED_CAPABILITIES("ExComGw/denyCapabilities");
    }
}
