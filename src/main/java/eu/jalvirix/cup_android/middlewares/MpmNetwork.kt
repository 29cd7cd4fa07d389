/*
 * Keeps one app-wide gateway session: it holds at most one Bluetooth Connection, reconnects it
 * when the process resumes, and sends HTTP calls and subscriptions through the shared
 * NetworkManager. The fields connection and inForeground are guarded by lock and changed by
 * connect, connectDevice, disconnect and the lifecycle callbacks. Request results come back on
 * gateway callbacks and are moved into coroutines in the caller's scope. There, status codes pick
 * between completion and onClose, and codes 401 and 419 are also published through errorState on
 * Main.
 */
package eu.jalvirix.cup_android.middlewares

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages.ECG_SUCCESS
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages.WRITE_OK
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGSubscribeRequest
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.Defaults
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.privacy.ObservableValue
import eu.jalvirix.cup_android.privacy.toPair
import eu.jalvirix.cup_android.repository.VehicleRepository
import eu.jalvirix.cup_android.storage.StorageType
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import kotlin.math.min

/**
 * The first access runs init, so the gateway is initialized and lifecycle tracking starts before
 * any member is used.
 */
object MpmNetwork: LifecycleObserver {

    /**
     * Holds the last 401 or 419 outcome seen by either request path, and is set only from
     * coroutines dispatched to Main.
     */
    class ErrorState: ObservableValue<ErrorCode>()

    /**
     * Only UNAUTHORIZED and SESSION_EXPIRED are matched against gateway outcome codes in this
     * file.
     */
    enum class ErrorCode(val code: Int) {
        UNAUTHORIZED(401),
        SESSION_EXPIRED(419),
        APP_NOT_RUNNING(502),
        TIME_OUT(-8),
        RETRYING(-9)
    }

    /**
     * Written only under lock by the two lifecycle callbacks; reconnectIfForeground reads it to
     * decide whether to act.
     */
    @Volatile
    private var inForeground = false

    val errorState = ErrorState()

    private val lock = Any()

    @SuppressLint("StaticFieldLeak")
    private val networkManager = NetworkManager.getInstance()

    /**
     * At most one connection at a time: connect and connectDevice replace it, and disconnect sets
     * it to null.
     */
    private var connection: Connection? = null

    val connectedDevice: BluetoothDevice? get() = synchronized(lock) {
        connection?.btDevice
    }

    /**
     * Does nothing while in the background. Otherwise it asks the current connection whether it is
     * active, and the callback reconnects to the same device when the answer is false.
     */
    fun reconnectIfForeground() {
        synchronized(lock) {
            if (inForeground) {
                // Reconnect to the current device when the link is no longer active
                connection?.queryActive {
                    if (!it) {
                        connectDevice(connection!!.btDevice)
                    }
                }
            }
        }
    }
    /**
     * Requires "PCM_" followed by exactly 16 ASCII letters or digits, so a 20-character name such
     * as PCM_ plus 16 digits matches, while PCM_ plus 15 characters does not.
     */
    val deviceNameRegex = Regex("^PCM_[A-Za-z0-9]{16}$")

    /**
     * initNetwork must come first, because addObserver may deliver a catch-up ON_RESUME at once,
     * and onForeground can then start a connection.
     */
    init {
        initNetwork()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    val stateHolder = BluetoothConnectionMonitor

    private fun initNetwork() {
        // The empty appName set here is what buildBaseUrl falls back to when a caller passes null.
        networkManager.appName = ""
        networkManager.initialize(CupApp.instance.applicationContext,
                "", NetworkManager.PingType.FOREGROUND_ONLY)
    }

    /**
     * Yields defaultUrlString, a colon, defaultPort, a slash and the app name; buildRequest and
     * performSubscription then append a slash and the service name.
     */
    private fun buildBaseUrl(appName: String?) =
            "${networkManager.defaultUrlString}:${networkManager.defaultPort}/${appName ?: networkManager.appName}"
    /**
     * buildRequest prepends these to every HTTP request's headers; subscriptions do not get them.
     */
    private val defaultHeaders = arrayOf("platform" to "android",
            "sup_version" to "1.0.3")

    /**
     * The constructor argument is not stored, and buildRequest sends the enum name as the HTTP
     * method.
     */
    enum class HttpMethod(method: String) {
        GET("GET"),
        POST("POST"),
    }

    private class JsonBodyFactory(private val json: JSONObject?) {

        /**
         * A null JSON object becomes the body "{}", so a POST always carries a JSON body.
         */
        operator fun invoke() = run {
            val JSON = MediaType.parse("application/json; charset=utf-8");
            if(json == null) {
                RequestBody.create(JSON, JSONObject("{}").toString())
            } else {
                RequestBody.create(JSON, json.toString());
            }

        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onBackground() : Unit = synchronized(lock) {
        if (inForeground) {
            inForeground = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onForeground() : Unit = synchronized(lock) {
        if (!inForeground) {
            connection?.queryActive { active ->
                if (!active) {
                    connectDevice(connection!!.btDevice)
                }
            }
            inForeground = true
        }
    }

    fun registerListener(listener: NetworkManager.OnBluetoothDevicesManagerChange) {
        networkManager.registerForConnectionEvents(listener)
    }

    fun disconnect() : Unit = synchronized(lock) {
        // The device is captured before connection is cleared, so the repository can be told its
        // address after teardown.
        val device = connection?.btDevice
        connection?.disconnect()
        connection = null
        networkManager.doDisconnect()
        if(device != null) {
            VehicleRepository.onConnectionEvent(device.address)
        }
    }

    /**
     * When Bluetooth is off, it returns without calling completion and leaves any existing
     * connection in place. Otherwise the old connection and the gateway link are both torn down
     * before the new Connection is created.
     */
    fun connect(btDevice: BluetoothDevice, completion: ((Boolean) -> Unit)?): Unit = synchronized(lock) {
        if (!BluetoothManager.isEnabled) {
            Timber.w("BT is NOT enabled.")
            return
        }

        connection?.disconnect()
        networkManager.doDisconnect()

        Timber.i("Connecting to ------>> " + btDevice.toPair())

        connection = Connection(btDevice, completion)
    }
    /**
     * Same steps as connect but without a completion, and it does not call disconnect on the old
     * connection; used by the foreground reconnect paths.
     */
    private fun connectDevice(device: BluetoothDevice) {
        if (!BluetoothManager.isEnabled) {
            Timber.w("BT is NOT enabled.")
            return
        }

        networkManager.doDisconnect()

        Timber.i("Connecting to ------>> " + device.toPair())

        connection = Connection(device)
    }

    /**
     * The body is attached only for POST. For GET, the body is ignored in the request but still
     * logged.
     */
    private fun buildRequest(appName: String?, serviceName: String,
                             method: HttpMethod, headers: Array<out Pair<String, String>>?,
                             body: JSONObject?):Request {
        val requestBodyFactory = JsonBodyFactory(body)
        val requestBuilder = Request.Builder()
                .url("${buildBaseUrl(appName)}/$serviceName")
                .method(method.name, if (method == HttpMethod.POST) requestBodyFactory() else null)
        (defaultHeaders + (headers ?: emptyArray())).forEach {
            requestBuilder.addHeader(it.first, it.second)
        }

        // Builds a throwaway Request just to log its URL; the returned request is built again.
        Timber.d("calling url: ${requestBuilder.build().url()}")
        if (body != null)
        {Timber.d("with body params: $body")}

        return requestBuilder.build()

    }

    //// Make an HTTP request through ECG-SDK
    fun performHttpRequest(serviceName: String,
                           method: HttpMethod, headers: Array<out Pair<String, String>>?,
                           body: JSONObject?,
                           appName: String,
                           scope: CoroutineScope,
                           completion: suspend (Int, ByteArray) -> Unit) {

        val request = buildRequest(appName,serviceName,method,headers, body)

        // The gateway callback launches into scope so that the suspend completion can run. A
        // WRITE_OK result ends with logging only, and completion is not called for it.
        networkManager.performHttpRequest(request, request.method()) { result ->
            scope.launch {
                // A missing response or body becomes an empty array, so completion and the log
                // never see null.
                val resultBody = result.extra?.body ?: ByteArray(0)
                val answer = String(resultBody, Charsets.UTF_8)
                val answerCode = result.outcome.code
                when {
                    result.outcome.code == ECG_SUCCESS.code -> {
                        Timber.d("ECG_SUCCESS -> response of ${request.url()}: $answer")
                        completion(result.outcome.code, resultBody)
                    }
                    result.outcome.code == WRITE_OK.code -> {
                        Timber.d("WRITE OK")
                    }
                    result.outcome.code == ErrorMessages.WRITE_KO.code -> {
                        Timber.d("WRITE K0")
                        completion(result.outcome.code, resultBody)
                    }
                    answerCode == ErrorCode.UNAUTHORIZED.code -> {
                        Timber.d("UNAUTHORIZED")
                        // errorState is set in a child coroutine on Main, so completion runs
                        // without waiting for that update.
                        launch(Dispatchers.Main) {
                            errorState.value = ErrorCode.UNAUTHORIZED
                        }
                        completion(answerCode,resultBody)
                    }
                    answerCode == ErrorCode.SESSION_EXPIRED.code -> {
                        Timber.d("SESSION_EXPIRED")
                        launch(Dispatchers.Main) {
                            errorState.value = ErrorCode.SESSION_EXPIRED
                        }
                        completion(answerCode,resultBody)
                    }
                    else -> {
                        Timber.d("${result.outcome.code}: ${result.outcome.description}")
                        completion(answerCode, resultBody)
                    }
                }
            }
        }

    }

    /**
     * Returns the string that networkManager.subscribe gives back; unsubscribeAll passes such
     * strings to networkManager.unsubscribe.
     */
    fun performSubscription(appName: String, serviceName: String,
                            headers: Array<out Pair<String, String>>?,
                            scope: CoroutineScope,
                            completion: suspend (Boolean,ByteArray) -> Any?,
                            onClose: suspend (Int, String) -> Unit): String {

        val url = "${this.buildBaseUrl(appName)}/$serviceName"
        val requestBody = JSONObject()

        // The subscribe payload is always the empty object "{}" encoded as UTF-8.
        val body = requestBody.toString().toByteArray(Charsets.UTF_8)
        // A null header array becomes an empty map, and defaultHeaders are not added here.
        val request = ECGSubscribeRequest(body,url,headers?.toMap() ?: mapOf())

        Timber.d("**********  try to performSubscription $url **********")

        // Subscription results are queued and handled in order within the given scope
        val requestChannel =
                Channel<ECGResult<ECGConstants.Outcome, ECGResponse<*>>>(Channel.UNLIMITED)
        scope.launch {
            // Handles results one at a time in arrival order, until the channel closes or the
            // scope is cancelled. The value returned by completion is ignored.
            for (result in requestChannel) {
                val resultBody = result.extra?.body ?: ByteArray(0)
                val answer = String(resultBody, Charsets.UTF_8)
                val answerCode = result.outcome.code
                when {
                    answerCode == ECG_SUCCESS.code -> {
                        // With the FILE preset only the first 10 characters are logged: a
                        // 25-character answer logs 10, and a 4-character answer logs all 4.
                        Timber.i("ECG_SUCCESS -> response of $serviceName: ${when {
                            Defaults.defaultPreset == StorageType.FILE ->
                                answer.substring(0, (min(10,answer.length)))
                            else -> answer
                        }}")
                        completion(true,resultBody)
                    }
                    answerCode == WRITE_OK.code -> {
                        Timber.i("Message written!!!")
                    }
                    answerCode == ErrorCode.UNAUTHORIZED.code -> {
                        Timber.i("UNAUTHORIZED")
                        launch(Dispatchers.Main) {
                            errorState.value = ErrorCode.UNAUTHORIZED
                        }
                        // The 401 and 419 branches pass the response text to onClose, while the
                        // else branch passes the outcome description.
                        onClose(ErrorCode.UNAUTHORIZED.code,answer)
                    }
                    answerCode == ErrorCode.SESSION_EXPIRED.code -> {
                        Timber.i("SESSION_EXPIRED")
                        launch(Dispatchers.Main) {
                            errorState.value = ErrorCode.SESSION_EXPIRED
                        }
                        onClose(ErrorCode.SESSION_EXPIRED.code,answer)
                    }
                    else -> {
                        Timber.i("${result.outcome.code}: ${result.outcome.description}")
                        onClose(result.outcome.code,result.outcome.description)
                    }
                }
            }

        }
        return networkManager.subscribe(request) { result ->
            runBlocking {
                try {
                    requestChannel.send(result)
                } catch (e: ClosedSendChannelException) {
                    // channel already closed, result is dropped
                }
            }
        }
    }

    fun unsubscribeAll(toUnSubscribe: List<String>) {
        // Unsubscribes in list order, and an empty list does nothing.
        toUnSubscribe.forEach {
            networkManager.unsubscribe(it)
        }
    }

}
