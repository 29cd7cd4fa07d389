/*
 * Routes HTTP, status, publish/subscribe and socket-close requests over a Bluetooth link, through
 * one process-wide object that must be set up once with initialize() before most calls work. Each
 * outgoing request is turned into an ECGHttpOverBT request by BTPacketManager and registered with
 * ResponseManager under its request identifier. It is then written on a background thread through
 * BluetoothManager, and most request kinds are also given a timeout task on a shared Timer.
 * Changes to mConnState are posted to a Handler built around BluetoothConnStateHandler. A cached
 * WebViewClient can send a WebView's own requests through the same path, blocking until each reply
 * arrives.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.control.authentication.AuthenticationManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages.CONNECTION_STATE_CHANGE
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages.ECG_SUCCESS
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages.MESSAGE_WEB_VIEW_DID_FINISH_LOADING
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages.BT_IS_OFF_ERROR
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages.MAXIMUM_ATTEMPTS_REACHED_ERROR
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages.NO_PAIRED_DEVICES_ERROR
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages.TIMEOUT_ERROR
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import com.dorvera.moblibexcomgateway.model.ECGSubscribeRequest
import com.dorvera.moblibexcomgateway.model.NotInitializedException
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.jetbrains.anko.doAsync

/**
 * The private constructor means the object is only reached through getInstance().
 */
class NetworkManager private constructor() {
    companion object {
        internal val TAG = NetworkManager::class.java.simpleName
        const val PCM_STABILIZATION_DELAY = 2000L
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: NetworkManager? = null

        /**
         * Creation runs under the companion's lock, so concurrent first calls still get a single
         * instance; every call takes the lock, even after creation.
         */
        fun getInstance(): NetworkManager {
            return synchronized(this) {
                if (instance == null) {
                    instance = NetworkManager()
                }
                instance!!
            }
        }
    }

    /**
     * Passed to the BluetoothManager constructor in initialize(); how each value affects pinging
     * is decided there.
     */
    enum class PingType {
        NEVER,
        EVER,
        FOREGROUND_ONLY
    }
    /**
     * Set once by initialize() and later put into the pathName query by
     * getCurrentApplicationStatus(); reading it before initialize() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appName: String
    /**
     * Only real changes run the setter body, so assigning the current state again sends no
     * message.
     */
    internal var mConnState: NetworkManager.ConnectionState = NetworkManager.ConnectionState.STATE_DISCONNECTED
        @Synchronized set(state) {
            if (state != field) {
                "setConnState() ${field.name} -> ${state.name}".logi()
                field = state
                if (state == ConnectionState.STATE_DISCONNECTED) {
                    // Pending ResponseManager state is cleared before the message is sent, so by
                    // the time the handler reacts no handler from the old link remains.
                    ResponseManager.clearAll()
                }
                val message: Message = bluetoothConnStateHandler.obtainMessage(CONNECTION_STATE_CHANGE.code)
                // The receiver gets only the ordinal, so reordering ConnectionState changes what
                // the handler decodes.
                message.arg1 = field.ordinal
                message.sendToTarget()
            }
        }
    /**
     * Flipped to true once by initialize(); nothing in this class sets it back.
     */
    private var initialized: Boolean = false
    private lateinit var bluetoothManager: BluetoothManager
    internal lateinit var bluetoothDeviceManager: BluetoothDevicesManager
    /**
     * Stored by doPair(); a later doPair() replaces it, so only the newest callback is kept.
     */
    internal var onPairingResponseReceived: ((ECGResult<Outcome, BluetoothDevice>) -> Unit)? = null
    /**
     * Stored by doConnect(); a later doConnect() replaces it, so only the newest callback is kept.
     */
    internal var onConnectResponseReceived: ((ECGResult<Outcome, BluetoothDevice>) -> Unit)? = null
    private var webViewClient: WebViewClient? = null
    /**
     * These getters delegate to bluetoothDeviceManager, so they throw
     * UninitializedPropertyAccessException before initialize().
     */
    val currentConnectedDevice: BluetoothDevice?
        get() = bluetoothDeviceManager.currentConnectedDevice
    val currentPairedDevice: BluetoothDevice?
        get() = bluetoothDeviceManager.currentPairedDevice
    val previousConnectedDevice: BluetoothDevice?
        get() = bluetoothDeviceManager.previousConnectedDevice
    val previousPairedDevice: BluetoothDevice?
        get() = bluetoothDeviceManager.previousPairedDevice
    /**
     * Read under the instance lock, so it cannot interleave with the synchronized methods of this
     * class.
     */
    val discoveredDevices: ArrayList<BluetoothDevice>
        get() = synchronized(this) {
            bluetoothDeviceManager.getNewDiscoveredDevices()
        }
    val pairedDevices: ArrayList<BluetoothDevice>
        get() = synchronized(this) {
            bluetoothDeviceManager.getPairedDevices()
        }
    val pcmConnectionStatus: ConnectionState
        get() = mConnState
    /**
     * Base of the status URLs, and the text shouldOverrideUrlLoading looks for.
     */
    val defaultUrlString: String = "http://192.168.249.65"
    val defaultPort: String = "2020"
    interface OnBluetoothDevicesManagerChange {
        fun onBluetoothConnectionStatusChange(state: ConnectionState)
        fun onDiscoveryFinished()
        fun onDiscoveryStarted()
        fun onNewDeviceDiscovered(device: BluetoothDevice)
        fun onBluetoothStatusChange(state: Int)
    }
    /**
     * Keyed by listener.toString(), so two listeners with equal strings replace each other; the
     * same map object is handed to BluetoothDevicesManager in initialize(), so it sees later
     * changes.
     */
    internal val listeners: HashMap<String, OnBluetoothDevicesManagerChange> = hashMapOf()
    /**
     * The ordinal of these values is sent as arg1 by the mConnState setter.
     */
    enum class ConnectionState {
        STATE_DISCONNECTED,
        STATE_BONDING,
        STATE_BONDED,
        STATE_UNBONDED,
        STATE_CONNECTING,
        STATE_CONNECTED
    }
    /**
     * In milliseconds; used for ordinary requests and for the subscribe, publish-open and
     * close-socket timeout tasks.
     */
    val defaultRequestTimeout: Long = 30000L
    /**
     * Replaced in doDisconnect() because a cancelled java.util.Timer throws IllegalStateException
     * on any later schedule() call.
     */
    private var timeoutTimer = Timer()
    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the first getInstance()
     * call must come from a thread that has a Looper.
     */
    private val bluetoothConnStateHandler: Handler = Handler(BluetoothConnStateHandler(this))
    private fun checkInitialized(): Unit {
        if (!initialized) {
            throw NotInitializedException("You need to initialize this module before use it. Please call initialize() method.")
        }
    }
    /**
     * Returns before the attempt runs: the callback is only stored, and the connect itself runs on
     * an Anko background thread. The reconnect interval defaults to 7000 ms and is set on
     * BluetoothManager before connecting.
     */
    fun doConnect(device: BluetoothDevice, callback: (ECGResult<Outcome, BluetoothDevice>) -> Unit, autoReconnect: Boolean = false, reconnectInterval: Long = 7000L) {
        synchronized(this@NetworkManager) {
            "Trying to connect to device: ${device.name} ${device.address}".logi()
            this@NetworkManager.checkInitialized()
            onConnectResponseReceived = callback
            bluetoothManager.setCustomReconnectInterval(reconnectInterval)
            bluetoothDeviceManager.userSelectedDevice = device
            doAsync {
                bluetoothManager.connect(device, autoReconnect)
            }
        }
    }
    /**
     * Sends a close request for each active socket, clears the socket maps, drops all pending
     * timeouts and then stops the link unless a bond is in progress.
     */
    fun doDisconnect(): Unit {
        this@NetworkManager.checkInitialized()
        // Each closeWebSocket() call schedules its timeout on the current timer, which is
        // cancelled a few lines below, so those close timeouts never fire.
        for (i in ResponseManager.getAllActiveWebSocketID()) {
            closeWebSocket(i)
        }
        ResponseManager.clearWebSocketMaps()
        try {
            // The new timer is stored before the old one is cancelled, so a schedule() racing with
            // this step finds a live timer.
            val oldTimeoutTimer = timeoutTimer
            timeoutTimer = Timer()
            oldTimeoutTimer.cancel()
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }
        // While STATE_BONDING the link is left running, so an ongoing pairing is not cut off.
        if (this@NetworkManager.pcmConnectionStatus != ConnectionState.STATE_BONDING) {
            bluetoothManager.stop()
        }
    }
    /**
     * A null device does nothing: the callback is neither stored nor called.
     */
    fun doPair(device: BluetoothDevice?, callback: (ECGResult<Outcome, BluetoothDevice>) -> Unit): Unit {
        synchronized(this@NetworkManager) {
            this@NetworkManager.checkInitialized()
            if (device != null) {
                "Trying to pair with device: ${device.name} ${device.address}".logi()
                onPairingResponseReceived = callback
                bluetoothDeviceManager.userSelectedDevice = device
                doAsync {
                    bluetoothManager.doBondDevice(device)
                }
            }
        }
    }
    /**
     * The init check happens inside performPCMStatusRequest(), which sends this GET as a
     * STATUS_REQUEST; ApplicationListResponseHandler turns the reply into the map passed to
     * onResult.
     */
    fun getApplicationList(onResult: (ECGResult<Outcome, Map<String, ECGPcmApplication>>) -> Unit): Unit {
        val handler = ApplicationListResponseHandler(onResult)
        val builtRequest = Request.Builder()
                .url("$defaultUrlString/pcmstatus/applist")
                .method("GET", null)
                .addHeader("Accept", "application/octet-stream")
                .addHeader("Content-Type", "application/octet-stream")
                .build()
        performPCMStatusRequest(builtRequest, builtRequest.method(), handler)
    }
    fun getCurrentApplicationStatus(onResult: (ECGResult<Outcome, ECGPcmApplication>) -> Unit): Unit {
        val handler = CurrentApplicationStatusResponseHandler(onResult)
        // appName goes into the query as it is, so characters that need URL encoding reach the
        // request unchanged.
        val builtRequest = Request.Builder()
                .url("$defaultUrlString/pcmstatus/applist?pathName=${appName}")
                .method("GET", null)
                .addHeader("Accept", "application/octet-stream")
                .addHeader("Content-Type", "application/octet-stream")
                .build()
        performPCMStatusRequest(builtRequest, builtRequest.method(), handler)
    }
    /**
     * The client is built once and cached, so the callback from the first call is the one every
     * later page event reaches; later callbacks are ignored. The SDK level picks which
     * WebViewClient overloads are implemented.
     */
    fun getWebViewClient(callback: (ECGResult<Int, Void?>) -> Unit): WebViewClient {
        this@NetworkManager.checkInitialized()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webViewClient == null) {
            webViewClient = object : WebViewClient() {
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    // Locking on the anonymous client makes intercepted requests run one at a
                    // time.
                    return synchronized(this) {
                        // filled in by the response callback; the loop below waits for it
                        val coreResponse = Ref.ObjectRef<WebResourceResponse?>()
                        val uri = request?.url
                        try {
                            val newRequestBuilder = Request.Builder().also {
                                "Request going... ${request?.method} $uri".logi()
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    var counter = 1
                                    // Copies every header of the WebView request, so the request
                                    // sent over Bluetooth carries the same headers.
                                    request?.requestHeaders?.forEach { entry ->
                                        "[$counter]:: ${entry.key}".logi()
                                        it.addHeader(entry.key, entry.value)
                                        counter++
                                    }
                                }
                                it.url(URL(uri.toString()))
                            }
                            performHttpRequest(newRequestBuilder.build(), request?.method!!, InterceptRequestResponseHandler(coreResponse))
                            // Polls every millisecond until InterceptRequestResponseHandler stores
                            // a response, holding the WebView's loading thread meanwhile.
                            while (coreResponse.element == null) {
                                Thread.sleep(1)
                            }
                        } catch (e: MalformedURLException) {
                            "Malformed URL Exception: $uri".logi()
                        }
                        "Loading response into the WebView, statusCode: ${coreResponse.element?.statusCode}".logi()
                        // After a MalformedURLException this is null, and a null return lets the
                        // WebView load the resource itself.
                        coreResponse.element
                    }
                }
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    "Url loading... ${request?.url}".logi()
                    // Returning true for URLs containing defaultUrlString stops the WebView from
                    // navigating to them itself; other URLs load normally.
                    return request?.url.toString().contains(defaultUrlString)
                }
                override fun onLoadResource(view: WebView?, url: String?) {
                    "Resource loading... $url".logi()
                    super.onLoadResource(view, url)
                }
                override fun onPageFinished(view: WebView, url: String) {
                    TAG.logi()
                    // Page completion and the error overrides below share the Int slot: this one
                    // sends MESSAGE_WEB_VIEW_DID_FINISH_LOADING.code, the others send a WebView
                    // error code or an HTTP status.
                    callback(ECGResult<Int, Void?>(MESSAGE_WEB_VIEW_DID_FINISH_LOADING.code, null))
                }
                @RequiresApi(Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    "${error.errorCode}: ${error.description}".loge()
                    callback(ECGResult<Int,Void?>(error.errorCode,null))
                }
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    "${errorResponse.statusCode}".loge()
                    callback(ECGResult<Int,Void?>(errorResponse.statusCode,null))
                }
            }
        } else if (webViewClient == null){
            // The older overloads receive only a URL string, so each intercepted request is sent
            // as a GET without the WebView's headers.
            webViewClient = object : WebViewClient() {
                @Synchronized
                override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {
                    // filled in by the response callback; the loop below waits for it
                    val coreResponse = Ref.ObjectRef<WebResourceResponse?>()
                    try {
                        val newRequestBuilder = Request.Builder().also {
                            "Request going... $url".logi()
                            it.url(url)
                        }
                        performHttpRequest(newRequestBuilder.build(), "GET", InterceptRequestResponseHandler(coreResponse))
                        // Waits by polling, as in the newer branch; @Synchronized on this method
                        // makes requests wait for each other.
                        while (coreResponse.element == null) {
                            Thread.sleep(1)
                        }
                    } catch (e: MalformedURLException) {
                        "Malformed URL Exception: $url".logi()
                    }
                    "Loading response into the WebView".logi()
                    return coreResponse.element
                }
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    "Url loading... $url".logi()
                    return url.contains(defaultUrlString)
                }
                override fun onLoadResource(view: WebView?, url: String?) {
                    TAG.logi()
                    super.onLoadResource(view, url)
                }
                override fun onPageFinished(view: WebView, url: String) {
                    TAG.logi()
                    callback(ECGResult<Int, Void?>(MESSAGE_WEB_VIEW_DID_FINISH_LOADING.code, null))
                }
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    "$failingUrl\t$errorCode: $description".loge()
                    callback(ECGResult<Int,Void?>(errorCode,null))
                }
            }
        }
        // Non-null here, because whichever branch ran assigned the field if it was empty.
        return webViewClient as WebViewClient
    }

    /**
     * Only the first call sets up the module and returns true; later calls return false and ignore
     * their arguments. A null authToken leaves AuthenticationManager's token as it was.
     */
    fun initialize(context: Context, appName: String, pingType: PingType = PingType.NEVER, authToken: String? = null): Boolean {
        return synchronized(this@NetworkManager) {
            if (!initialized) {
                this@NetworkManager.appName = appName
                if (authToken != null) {
                    AuthenticationManager.authToken = authToken
                }
                // BluetoothManager is built first because BluetoothDevicesManager takes it as a
                // constructor argument; both share the state handler.
                this@NetworkManager.bluetoothManager = BluetoothManager(bluetoothConnStateHandler, pingType)
                this@NetworkManager.bluetoothDeviceManager = BluetoothDevicesManager(context, bluetoothManager, bluetoothConnStateHandler, listeners)
                initialized = true
                true
            } else false
        }
    }
    /**
     * Has no init check; before initialize() the lateinit manager throws
     * UninitializedPropertyAccessException.
     */
    fun isBluetoothHWEnabled(): Boolean {
        return synchronized(this@NetworkManager) {
            this@NetworkManager.bluetoothDeviceManager.isBTHWEnabled
        }
    }
    @Synchronized
    fun performHttpRequest(request: Request, method: String, callback: (ECGResult<Outcome, ECGResponse<*>>) -> Unit): Unit {
        this@NetworkManager.checkInitialized()
        performRequest(BTPacketManager.httpToECGOverBTRequest(request, method), callback)
    }
    @Synchronized
    internal fun performPCMStatusRequest(request: Request, method: String, callback: (ECGResult<Outcome, ECGResponse<*>>) -> Unit): Unit {
        this@NetworkManager.checkInitialized()
        // Same conversion as performHttpRequest(), but marked as STATUS_REQUEST.
        performRequest(BTPacketManager.httpToECGOverBTRequest(request, method, ECGHttpOverBT.ECGRequestType.STATUS_REQUEST), callback)
    }
    @Synchronized
    internal fun performRequest(request: ECGHttpOverBT.ECGHttpOverBTRequest, callback: (ECGResult<Outcome, ECGResponse<*>>) -> Unit): Int {
        this@NetworkManager.checkInitialized()
        doAsync {
            "Performing request ID:[${request.requestIdentifier}] TYPE:[${request.type.name}] REQ.N°[${request.requestIdentifier - BTPacketManager.firstReqID}]...".logi()
            // The response handler is registered before the bytes are written, and the return of
            // addRequestResponseHandler is passed as write()'s first argument.
            bluetoothManager.write(ResponseManager.addRequestResponseHandler(request.requestIdentifier, ResponseManager.GenericResponseHandler(callback)), request.toByteArray())
            // socket requests are not subject to the generic request timeout
            if (request.type != ECGHttpOverBT.ECGRequestType.SOCKET_CLOSE_REQUEST
                    && request.type != ECGHttpOverBT.ECGRequestType.STP_SUBSCRIBE_REQUEST
                    && request.type != ECGHttpOverBT.ECGRequestType.STP_PUBLISH_REQUEST
                    && request.type != ECGHttpOverBT.ECGRequestType.CUSTOM_SUBSCRIBE_REQUEST
                    && request.type != ECGHttpOverBT.ECGRequestType.CUSTOM_PUBLISH_REQUEST) {
                // closeWebSocket(), subscribe() and addPublishService() schedule their own timeout
                // tasks on the same timer.
                try {
                    timeoutTimer.schedule(object : TimerTask() {
                        override fun run() {
                            // A handler still registered after the delay has had no response, so
                            // it is removed and given TIMEOUT_ERROR with no payload; if a response
                            // already removed it, the task does nothing.
                            val responseHandler = ResponseManager.getResponseHandler(request.requestIdentifier)
                            if (responseHandler != null) {
                                "Request ID:[${request.requestIdentifier}] timed out!!!".logi()
                                ResponseManager.removeResponseHandler(request.requestIdentifier)
                                val outcome = Outcome().also {
                                    it.code = TIMEOUT_ERROR.code
                                    it.description = TIMEOUT_ERROR.description
                                }
                                responseHandler.handle(ECGResult<Outcome, ECGResponse<*>>(outcome, null))
                            }
                        }
                    }, defaultRequestTimeout)
                } catch (e: Exception) {
                    Log.getStackTraceString(e)
                }
            }
        }
        return request.requestIdentifier
    }
    @Synchronized
    internal fun publish(service: ECGPublishService, data: ByteArray, callback: (ECGResult<Outcome, ECGResponse<*>>) -> Unit): Unit {
        this@NetworkManager.performRequest(BTPacketManager.createECGOverBTPublishRequest(service, data), callback)
    }
    fun registerBTReceiver(): Unit {
        this@NetworkManager.checkInitialized()
        bluetoothDeviceManager.registerReceiver()
    }
    /**
     * The receiver is registered only when the first listener arrives; registering the same
     * listener again replaces its entry and still returns true. There is no init check, so calling
     * this before initialize() throws.
     */
    fun registerForConnectionEvents(listener: OnBluetoothDevicesManagerChange): Boolean {
        return synchronized(this@NetworkManager) {
            if (listeners.isEmpty()) {
                bluetoothDeviceManager.registerReceiver()
            }
            listeners.put(listener.toString(), listener)
            "listener added: $listener".logi()
            true
        }
    }
    @Synchronized
    fun removePublishService(service: ECGPublishService): Unit {
        val socketToken = service.socketToken
        // A token still waiting for activation is only removed from the queue and no close request
        // is sent; otherwise the service's socket ID is closed.
        if (ResponseManager.getToBeActivatedWebSocketQueue().contains(socketToken)) {
            "The socket TOKEN:[${socketToken}] is being closed before his activation was completed!".logi()
            ResponseManager.getToBeActivatedWebSocketQueue().remove(socketToken)
        } else {
            closeWebSocket(service.getSocketID())
        }
    }
    fun startBTDevicesDiscovery(): Int {
        checkInitialized()
        // Returns whatever BluetoothDevicesManager.doDiscovery() reports.
        return bluetoothDeviceManager.doDiscovery()
    }
    fun stopBTDevicesDiscovery(): Boolean {
        checkInitialized()
        return bluetoothDeviceManager.stopDiscovery()
    }
    @Synchronized
    fun subscribe(request: ECGSubscribeRequest, callback: (ECGResult<Outcome, ECGResponse<*>>) -> Unit): String {
        val handler = ResponseManager.WebSocketResponseHandler(callback, ECGHttpOverBT.ECGResponseType.STP_SUBSCRIBE_RESPONSE).also {
            it.mUUID = UUID.randomUUID().toString()
        }
        // Before a timeout, responses go to the handler unless the socket was already closed.
        // After handler.requestTimedOut is set, a successful response whose positive wsIdentifier
        // is not active is closed once: a late reply opening socket 7 closes 7, sets
        // socketAlreadyClosed, and a later reply is ignored.
        val onResponseReceived: (ECGResult<Outcome, ECGResponse<*>>) -> Unit = {
            if (!handler.requestTimedOut && !handler.socketAlreadyClosed) {
                handler.handle(it)
            } else if (handler.requestTimedOut && !handler.socketAlreadyClosed) {
                // a socket opened after the timeout is no longer wanted
                if (it.outcome.code == ECG_SUCCESS.code) {
                    val part = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(it.extra?.body)
                    if (part.wsIdentifier > 0
                            && !ResponseManager.isWebSocketActive(part.wsIdentifier)) {
                        closeWebSocket(part.wsIdentifier)
                        handler.socketAlreadyClosed = true
                    }
                }
            }
        }
        ResponseManager.getToBeActivatedWebSocketQueue().add(handler.mUUID)
        val requestToPerform = BTPacketManager.createECGOverBTSubscribeRequest(request)
        // The identifier is stored before the timeout task is built, so SubscribeTimeoutTask can
        // refer to the request that was actually sent.
        handler.requestIdentifier = performRequest(requestToPerform, onResponseReceived)
        handler.timeoutTask = SubscribeTimeoutTask(requestToPerform, handler, callback)
        try {
            timeoutTimer.schedule(handler.timeoutTask, defaultRequestTimeout)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }
        return handler.mUUID
    }
    fun unregisterBTReceiver(): Unit {
        this@NetworkManager.checkInitialized()
        bluetoothDeviceManager.unregisterReceiver()
    }
    /**
     * Returns true only if an entry with the listener's toString() key was removed. The receiver
     * is unregistered whenever the map ends up empty, even if nothing was removed.
     */
    fun unregisterForConnectionEvents(listener: OnBluetoothDevicesManagerChange): Boolean {
        return synchronized(this@NetworkManager) {
            val removedListener = listeners.remove(listener.toString())
            if (removedListener != null) {
                "removed listener $listener".logi()
            } else {
                "listener $listener not found".logi()
            }
            if (listeners.isEmpty()) {
                bluetoothDeviceManager.unregisterReceiver()
            }
            removedListener != null
        }
    }
    @Synchronized
    fun unsubscribe(token: String) {
        // A pending token is just dropped from the queue; an active one is mapped to its socket ID
        // and closed; an unknown token does nothing.
        if (ResponseManager.getToBeActivatedWebSocketQueue().contains(token)) {
            "The socket TOKEN:[$token] is being closed before his activation was completed!".logi()
            ResponseManager.getToBeActivatedWebSocketQueue().remove(token)
        } else {
            val webSocketID = ResponseManager.getWebSocketID(token)
            if (webSocketID != null) {
                closeWebSocket(webSocketID)
            }
        }
    }
    @Synchronized
    internal fun closeWebSocket(socketID: Int): Unit {
        "Closing WebSocket ID:[${socketID}]".logi()
        val timeoutTask = CloseWebSocketTimerTask(socketID)
        performRequest(BTPacketManager.createECGOverBTCloseWebSocketRequest(socketID), CloseWebSocketCallback(timeoutTask, socketID))
        try {
            timeoutTimer.schedule(timeoutTask, defaultRequestTimeout)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }
    }
    @Synchronized
    fun addPublishService(serviceName: String, callback: (ECGResult<Outcome, ECGResponse<ECGPublishService>>) -> Unit): Unit {
        val handler = ResponseManager.WebSocketResponseHandler(TypeConverterCallback(callback), ECGHttpOverBT.ECGResponseType.STP_PUBLISH_RESPONSE).also {
            it.mUUID = UUID.randomUUID().toString()
            it.serviceName = serviceName
        }
        val innerOnResponseReceived: (ECGResult<Outcome, ECGResponse<*>>) -> Unit = {
            if (!handler.requestTimedOut) {
                handler.handle(it)
            } else if (handler.requestTimedOut && !handler.socketAlreadyClosed) {
                // a socket opened after the timeout is no longer wanted
                if (it.outcome.code == ECG_SUCCESS.code) {
                    val part = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(it.extra?.body)
                    if (part.wsIdentifier > 0
                            && !ResponseManager.isWebSocketActive(part.wsIdentifier)) {
                        closeWebSocket(part.wsIdentifier)
                        handler.socketAlreadyClosed = true
                    }
                }
            }
        }
        ResponseManager.getToBeActivatedWebSocketQueue().add(handler.mUUID)
        val requestToPerform = BTPacketManager.createECGOverBTPublishOpenSocketRequest(serviceName)
        handler.requestIdentifier = performRequest(requestToPerform, innerOnResponseReceived)
        // The timeout task gets its own TypeConverterCallback wrapping the same caller callback.
        handler.timeoutTask = AddPublishServiceTimerTask(requestToPerform, handler, TypeConverterCallback(callback))
        try {
            timeoutTimer.schedule(handler.timeoutTask, defaultRequestTimeout)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }
    }
    @Synchronized
    fun doConnect(devices: Array<String>, maxAttempts: Int, callback: (ECGResult<Outcome, BluetoothDevice>) -> Unit): Unit {
        internalDoConnect(null, devices, 0, maxAttempts, callback)
    }
    @Synchronized
    private fun internalDoConnect(device: BluetoothDevice?, deviceNames: Array<String>, attempt: Int, maxAttempts: Int, callback: (ECGResult<Outcome, BluetoothDevice>) -> Unit): Unit {
        // The caller sees every outcome, failures included, before the next try starts. A retry
        // reuses the same device argument, which stays null on the name path, so each retry scans
        // the paired devices again.
        val innerOnResponseReceived: (ECGResult<Outcome, BluetoothDevice>) -> Unit = {
            callback(it)
            if (it.outcome.code != ECG_SUCCESS.code) {
                internalDoConnect(device, deviceNames, attempt + 1, maxAttempts, callback)
            }
        }
        when {
            attempt <= maxAttempts -> {
                when {
                    // While connecting or connected, nothing runs and the callback is not called.
                    getInstance().pcmConnectionStatus != ConnectionState.STATE_CONNECTING && getInstance().pcmConnectionStatus != ConnectionState.STATE_CONNECTED -> {
                        when (device) {
                            null -> {
                                // Conditions are checked in order: a usable paired device with a
                                // matching name, then no adapter, then Bluetooth off, and
                                // otherwise no paired devices.
                                val pairedDevices = getInstance().pairedDevices
                                when {
                                    (getInstance().isBluetoothHWEnabled() && pairedDevices.any { it.name in deviceNames }) -> {
                                        // connect to the first paired device whose name is in the list
                                        run firstMatch@{
                                            // Walks the paired devices first and the names second,
                                            // so the first paired device with any listed name
                                            // wins: with paired [A, B] and names [B, A], A is
                                            // chosen.
                                            pairedDevices.forEach { pd ->
                                                deviceNames.forEach { name ->
                                                    if (pd.name == name) {
                                                        // Discovery is stopped before connecting.
                                                        getInstance().stopBTDevicesDiscovery()
                                                        getInstance().doConnect(pd, innerOnResponseReceived)
                                                        return@firstMatch
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    (BluetoothAdapter.getDefaultAdapter() == null) -> {
                                        // getDefaultAdapter() returns null when the device has no
                                        // Bluetooth hardware.
                                        val outcome = Outcome().also {
                                            it.code = BT_NOT_SUPPORTED_ERROR.code
                                            it.description = BT_NOT_SUPPORTED_ERROR.description
                                        }
                                        callback.invoke(ECGResult(outcome, null))
                                    }

                                    (!getInstance().isBluetoothHWEnabled()) -> {
                                        val outcome = Outcome().also {
                                            it.code = BT_IS_OFF_ERROR.code
                                            it.description = BT_IS_OFF_ERROR.description
                                        }
                                        callback.invoke(ECGResult(outcome, null))
                                    }

                                    else -> {
                                        val outcome = Outcome().also {
                                            it.code = NO_PAIRED_DEVICES_ERROR.code
                                            it.description = NO_PAIRED_DEVICES_ERROR.description
                                        }
                                        callback.invoke(ECGResult(outcome, null))
                                    }
                                }
                            }
                            else -> {
                                getInstance().doConnect(device, innerOnResponseReceived)
                            }
                        }
                    }
                }
            }
            else -> {
                // Reached once attempt exceeds maxAttempts; this ends the retries that
                // innerOnResponseReceived started.
                val outcome = Outcome().also {
                    it.code = MAXIMUM_ATTEMPTS_REACHED_ERROR.code
                    it.description = MAXIMUM_ATTEMPTS_REACHED_ERROR.description
                }
                callback.invoke(ECGResult(outcome, null))
            }
        }
    }
}
