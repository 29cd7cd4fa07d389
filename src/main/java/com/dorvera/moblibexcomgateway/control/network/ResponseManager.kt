/*
 * Routes replies that arrive as protocol buffer packets to the callers that sent requests, and
 * keeps the shared state for open WebSocket channels. The companion's functions are all
 * synchronized on the companion and hold three things: a request-identifier-to-handler map, a
 * queue of WebSocket tokens waiting for an opening reply, and three maps linking socket ID, token
 * and request identifier. processReceivedPacket parses each packet and looks up the
 * GenericResponseHandler by request identifier. It hands that handler either the raw bytes marked
 * READ_OK or the packet's own error code, and the handler unpacks the body and passes an outcome
 * on to its callback. WebSocketResponseHandler consumes those outcomes to drive a socket through
 * opening, data and closing, and HttpWebViewResponseHandler turns an outcome into a WebView
 * response.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.util.Log
import android.webkit.WebResourceResponse
import com.google.protobuf.InvalidProtocolBufferException
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import java.io.ByteArrayInputStream
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

class ResponseManager {
    companion object {
        private val logTag = ResponseManager::class.java.simpleName
        /**
         * One handler per request identifier; adding the same identifier again replaces the
         * earlier handler. HTTP entries are removed once their reply arrives, while WebSocket
         * entries stay registered for later frames.
         */
        private var requestToResponseHandlerMap = HashMap<Int, GenericResponseHandler>()
        /**
         * Tokens of sockets whose opening reply has not arrived yet; WebSocketResponseHandler
         * checks and removes entries through getToBeActivatedWebSocketQueue.
         */
        private var toBeActivatedWebSocketQueue = ConcurrentLinkedQueue<String>()
        /**
         * These three maps describe each open socket from both sides: socket ID to token, token to
         * socket ID, and token to the request identifier that opened it. addActiveWebSocket and
         * removeActiveWebSocket update them together.
         */
        private var activeWebSocketIdToTokenMap = HashMap<Int, String?>()
        private var activeWebSocketTokenToIdMap = HashMap<String?, Int?>()
        private var activeWebSocketTokenToRequestMap = HashMap<String?, Int?>()


        @Synchronized
        fun addActiveWebSocket(webSocketID: Int, mUUID: String, requestID: Int) : Boolean {
            // Each put returns the previous value, so the result is true only if none of the three
            // keys was already present. The && short-circuits: once a put finds an existing key,
            // the later maps are not written. E.g. adding WSID 7 while 7 is already mapped
            // overwrites its token and returns false, leaving the two token maps unchanged.
            val addResult = activeWebSocketIdToTokenMap.put(webSocketID, mUUID) == null && activeWebSocketTokenToIdMap.put(mUUID, webSocketID) == null && activeWebSocketTokenToRequestMap.put(mUUID, requestID) == null
            if (addResult) {
                Log.d(logTag,"Active WebSocket ID:[$requestID] WSID:[$webSocketID] UUID:[$mUUID] added!")
            } else {
                Log.e(logTag,"Active WebSocket ID:[$requestID] WSID:[$webSocketID] UUID:[$mUUID] add ERROR!")
            }
            return addResult
        }


        @Synchronized
        fun addRequestResponseHandler(requestIdentifier : Int, handler : GenericResponseHandler) : GenericResponseHandler {
            // Stores under the identifier, replacing any handler already there; returning the
            // handler lets the caller register it and keep it in one expression.
            requestToResponseHandlerMap[requestIdentifier] = handler
            return handler
        }


        /**
         * Called when the link is down: every caller still waiting for a reply, or holding an open
         * socket, is told CONNECTION_LOST_ERROR, since no reply can come any more.
         */
        @Synchronized
        fun clearAll() {
            // Copied before the map is cleared, so the handlers can still be notified after every
            // map is empty.
            val pendingHandlers = requestToResponseHandlerMap.values.toList()
            requestToResponseHandlerMap.clear()
            toBeActivatedWebSocketQueue.clear()
            activeWebSocketIdToTokenMap.clear()
            activeWebSocketTokenToIdMap.clear()
            activeWebSocketTokenToRequestMap.clear()
            val lost = ECGConstants.Outcome().apply {
                code = ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code
                description = ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.description
            }
            // Handlers run while the companion lock is still held; because JVM monitors are
            // reentrant, a handler may call back into these synchronized functions on the same
            // thread.
            pendingHandlers.forEach { it.handle(ECGResult(lost)) }
        }


        @Synchronized
        fun clearWebSocketMaps() {
            // Installs new empty maps for socket ID to token and token to socket ID; the
            // token-to-request map and the pending queue keep their entries.
            activeWebSocketIdToTokenMap = HashMap()
            activeWebSocketTokenToIdMap = HashMap()
        }


        @Synchronized
        fun getAllActiveWebSocketID(): Array<Int> {
            // Returns a copy of the current IDs, so later adds or removes do not change the array
            // the caller holds.
            return activeWebSocketIdToTokenMap.keys.toTypedArray()
        }


        @Synchronized
        fun getResponseHandler(requestIdentifier : Int) : GenericResponseHandler? {
            return requestToResponseHandlerMap[requestIdentifier]
        }


        @Synchronized
        fun getToBeActivatedWebSocketQueue(): ConcurrentLinkedQueue<String> {
            // Hands out the live queue rather than a copy; callers add and remove tokens on it
            // directly, and its concurrent type lets them do so outside this lock.
            return toBeActivatedWebSocketQueue
        }


        @Synchronized
        fun getWebSocketID(token: String): Int? {
            return activeWebSocketTokenToIdMap[token]
        }


        @Synchronized
        fun getWebSocketRequestID(token: String): Int? {
            return activeWebSocketTokenToRequestMap[token]
        }


        @Synchronized
        fun getWebSocketRequestID(wsIdentifier: Int): Int? {
            // Goes through the token: socket ID to token, then token to request identifier. An
            // unknown ID gives a null token, and that lookup finds nothing because
            // addActiveWebSocket only stores non-null tokens.
            return activeWebSocketTokenToRequestMap[activeWebSocketIdToTokenMap[wsIdentifier]]
        }


        @Synchronized
        fun isWebSocketActive(webSocketID: Int): Boolean {
            // A socket counts as active only while its ID is in the ID-to-token map.
            return activeWebSocketIdToTokenMap.containsKey(webSocketID)
        }


        @Synchronized
        fun processReceivedPacket(byteArray: ByteArray) : Boolean {
            // An empty packet is not parsed and the function returns false.
            if (byteArray.isNotEmpty()) {
                Log.d(logTag, "Successfully read ${byteArray.size} bytes packet.")
                val messageBuild = StringBuilder()
                //now parse for the protocol buffer object...
                try {
                    val readProto = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(byteArray)
                    // The request identifier inside the packet selects the handler that was
                    // registered for that request through addRequestResponseHandler.
                    val responseHandler = getResponseHandler(readProto.requestIdentifier)
                    if (responseHandler != null) {
                        messageBuild.append("Valid ProtoBuffer package was read ID:[${readProto.requestIdentifier}]")
                        when (readProto.protocol) {
                            // WebSocket replies keep their handler registered so later frames on
                            // the same request reach it.
                            ECGHttpOverBT.ECGProtocol.WS -> {
                                messageBuild.append(" WS_ID:[${readProto.wsIdentifier}]")
                                Log.d(logTag, messageBuild.toString())
                            }

                            ECGHttpOverBT.ECGProtocol.HTTP -> {
                                Log.v(logTag, messageBuild.toString())

                                // An HTTP request gets a single reply, so its handler is dropped
                                // before being called; a second packet with the same identifier
                                // finds no handler.
                                removeResponseHandler(readProto.requestIdentifier)
                            }

                            else -> {
                                Log.d(logTag, messageBuild.toString())
                            }
                        }
                        // Any code other than 200 is passed on as the outcome code, with an empty
                        // response and no bytes. E.g. a packet with code 404 reaches the handler
                        // as outcome 404 carrying the packet's description.
                        if (readProto.code != 200) {
                            val assertErrorMessage = ECGConstants.Outcome()
                            assertErrorMessage.code = readProto.code
                            assertErrorMessage.description = readProto.description
                            responseHandler.handle(
                                ECGResult(
                                    assertErrorMessage,
                                    ECGResponse<Any>()
                                )
                            )
                        } else {
                            val assertReadOK = ECGConstants.Outcome()
                            assertReadOK.code = ECGConstants.InternalAssertMessages.READ_OK.code
                            assertReadOK.description = ECGConstants.InternalAssertMessages.READ_OK.description
                            // The handler gets the whole packet, not just its body, marked
                            // READ_OK; GenericResponseHandler parses it again to pick the body
                            // format.
                            responseHandler.handle(ECGResult(assertReadOK, ECGResponse<Any>(byteArray)))
                        }
                    } else {
                        Log.d(logTag, "Response handler ID:[${readProto.requestIdentifier}] not found!!!")
                    }
                    // True means the packet parsed, whether or not a handler was found; false
                    // means empty input or a parse failure.
                    return true
                } catch (e: InvalidProtocolBufferException) {
                    Log.d(logTag, e.message ?: "InvalidProtocolBufferException")
                }
            }
            return false
        }


        @Synchronized
        fun removeActiveWebSocket(webSocketID: Int): Boolean {
            // Token and request identifier are read first so they can still be logged after the
            // entries are gone.
            val mUUID = activeWebSocketIdToTokenMap[webSocketID]
            val requestID = activeWebSocketTokenToRequestMap[mUUID]
            // True only if all three entries existed; as in addActiveWebSocket, && stops at the
            // first remove that finds nothing, leaving the later maps untouched.
            val removeResult = activeWebSocketIdToTokenMap.remove(webSocketID) != null && activeWebSocketTokenToIdMap.remove(mUUID) != null && activeWebSocketTokenToRequestMap.remove(mUUID) != null
            if (removeResult) {
                Log.d(logTag,"Active WebSocket ID:[$requestID] WSID:[$webSocketID] UUID:[$mUUID] removed!")
            } else {
                Log.e(logTag,"Active WebSocket ID:[$requestID] WSID:[$webSocketID] UUID:[$mUUID] remove ERROR!")
            }
            return removeResult
        }


        @Synchronized
        fun removeResponseHandler(requestIdentifier : Int) : Boolean {
            // Returns false when no handler was registered under the identifier.
            return requestToResponseHandlerMap.remove(requestIdentifier) != null
        }
    }
    /**
     * Handles every outcome for one WebSocket request and moves the socket through its states:
     * opening reply, data frames, late opening and failure. The caller fills in mUUID,
     * requestIdentifier, serviceName and the timeout fields; the opening branch only runs while
     * mUUID is in the pending queue, and the socket ID is learned from the first parsed reply.
     */
    class WebSocketResponseHandler(
        private val outputCallback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit,
        private val responseType: ECGHttpOverBT.ECGResponseType
    ) {
        var mUUID = ""
        var requestIdentifier : Any = Unit
        var serviceName = ""
        var timeoutTask: TimerTask? = null
        var timeoutTimer: Timer? = null
        var requestTimedOut = false
        var socketAlreadyClosed = false
        /**
         * Stays -1 until a reply is parsed; the close path in the last branch only removes the
         * socket once this has been set.
         */
        private var wsIdentifier = -1


        fun handle(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>) {
            // Only ECG_SUCCESS results carry a packet to parse; every other outcome takes the else
            // branch at the end.
            if (result.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                try {
                    val readProto = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(result.extra?.body)
                    // A negative socket ID with code 1001 is treated as an error reported for this
                    // socket: the description goes to the callback and the socket is marked
                    // closed.
                    if (readProto.wsIdentifier < 0 && readProto.code == 1001) {
                        Log.e(logTag, "WebSocket ID:[${wsIdentifier}] error : ${readProto.description}")
                        val assertErrorMessage = ECGConstants.Outcome()
                        assertErrorMessage.code = readProto.code
                        assertErrorMessage.description = readProto.description
                        socketAlreadyClosed = true
                        outputCallback(
                            ECGResult(assertErrorMessage)
                        )
                    } else {
                        // Unpacked before the branches, and used by the data branch. If the body
                        // is not an ECGGenericBody, unpack throws InvalidProtocolBufferException
                        // and the catch below reports a parse error.
                        val genericBodyReadProto = readProto.body.unpack(ECGHttpOverBT.ECGGenericBody::class.java)
                        wsIdentifier = readProto.wsIdentifier
                        val toBeActivated = getToBeActivatedWebSocketQueue().contains(mUUID)
                        val isActive = isWebSocketActive(wsIdentifier)
                        // Opening reply: positive ID, not yet active, token still pending. E.g. a
                        // reply with WSID 7 for a queued token stops the timeout and, if the
                        // request identifier matches, registers 7 and removes the token from the
                        // queue.
                        if (wsIdentifier > 0 && !isActive && toBeActivated) {
                            timeoutTask?.cancel()
                            timeoutTimer?.purge()
                            // requestIdentifier is declared as Any, so this equality holds only
                            // when it holds a boxed Int of the same value, which also lets the
                            // cast on the next line succeed.
                            if (readProto.requestIdentifier == requestIdentifier) {
                                addActiveWebSocket(wsIdentifier, mUUID, requestIdentifier as Int)
                                getToBeActivatedWebSocketQueue().remove(mUUID)
                            }
                            Log.d(logTag, "WebSocket ID:[${wsIdentifier}] opened!")
                        } else if (wsIdentifier > 0 && isActive && !toBeActivated){
                            result.extra?.body = genericBodyReadProto.body.toByteArray()
                            // A publish response also carries an ECGPublishService built from this
                            // socket's token, callback and service name.
                            if (readProto.type == ECGHttpOverBT.ECGResponseType.STP_PUBLISH_RESPONSE) {
                                val consumer = ECGPublishService(mUUID, this@WebSocketResponseHandler.outputCallback, serviceName)
                                outputCallback(
                                    ECGResult(
                                        ECGConstants.Outcome(ECGConstants.AssertMessages.ECG_SUCCESS),
                                        ECGResponse(result.extra?.body, consumer)
                                    )
                                )
                            } else {
                                outputCallback(
                                    ECGResult(
                                        ECGConstants.Outcome(ECGConstants.AssertMessages.ECG_SUCCESS),
                                        result.extra
                                    )
                                )
                            }
                        } else if (wsIdentifier > 0 && !isActive && !toBeActivated) {
                            // Opening reply for a socket that is neither pending nor active: the
                            // timeout is stopped and NetworkManager is asked to close the ID the
                            // peer opened.
                            Log.d(logTag, "WebSocket ID:[${wsIdentifier}] opening response received but already closed! Ignoring and request closure to the PCM....")
                            socketAlreadyClosed = true
                            timeoutTask?.cancel()
                            timeoutTimer?.purge()
                            NetworkManager.getInstance().closeWebSocket(wsIdentifier)
                        } else if (wsIdentifier <= 0) {
                            // A zero or negative ID, outside the 1001 case above, means the open
                            // failed; the error reported depends on the response type given at
                            // construction.
                            val outcome = ECGConstants.Outcome()
                            when(responseType) {
                                ECGHttpOverBT.ECGResponseType.STP_PUBLISH_RESPONSE -> {
                                    outcome.code = ECGConstants.ErrorMessages.ADD_PUBLISH_SERVICE_FAILED_ERROR.code
                                    outcome.description = ECGConstants.ErrorMessages.ADD_PUBLISH_SERVICE_FAILED_ERROR.description
                                }
                                ECGHttpOverBT.ECGResponseType.STP_SUBSCRIBE_RESPONSE -> {
                                    outcome.code = ECGConstants.ErrorMessages.SUBSCRIPTION_FAILED_ERROR.code
                                    outcome.description = ECGConstants.ErrorMessages.SUBSCRIPTION_FAILED_ERROR.description
                                }
                                else -> {
                                    outcome.code = ECGConstants.ErrorMessages.ECG_ERROR.code
                                    outcome.description = ECGConstants.ErrorMessages.ECG_ERROR.description
                                }
                            }
                            socketAlreadyClosed = true
                            outputCallback(ECGResult(outcome))
                        } else {
                            // The remaining case, a positive ID that is both active and still
                            // pending, reports a default Outcome to the callback.
                            outputCallback(ECGResult(ECGConstants.Outcome()))
                        }
                    }
                } catch (e: InvalidProtocolBufferException) {
                    Log.e(logTag, Log.getStackTraceString(e))
                    // Reported as a parse error instead of rethrowing, so the callback still gets
                    // an outcome for this reply.
                    val outcome = ECGConstants.Outcome()
                    outcome.code = ECGConstants.ErrorMessages.PCM_RESPONSE_PARSE_ERROR.code
                    outcome.description = ECGConstants.ErrorMessages.PCM_RESPONSE_PARSE_ERROR.description
                    outputCallback(ECGResult(outcome))
                }
            } else {
                // A 1001 outcome after the socket ID is known removes the socket from the active
                // maps before the outcome is forwarded.
                if (result.outcome.code == 1001 && wsIdentifier != -1) {
                    removeActiveWebSocket(wsIdentifier)
                }
                outputCallback(ECGResult(result.outcome))
            }
        }
    }
    /**
     * Maps one outcome to the WebResourceResponse handed back to a WebView; null means no response
     * object is produced.
     */
    class HttpWebViewResponseHandler() {
        fun handle(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>) : WebResourceResponse? {
            // Starts as text/html in UTF-8 with no data; each branch fills in or replaces parts of
            // it.
            val response = WebResourceResponse("text/html", "UTF-8", null)
            return when (result.outcome.code) {
                ECGConstants.AssertMessages.ECG_SUCCESS.code -> {
                    try {
                        // The body bytes become the response stream; a missing body leaves data
                        // null.
                        response.data = result.extra?.body?.let { ByteArrayInputStream(it) }
                        // Header map from the response, or an empty map when none was supplied.
                        val headers = result.extra?.extra ?: HashMap<String, String>()

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            // Status, reason phrase and headers can only be set on Lollipop and
                            // later, so older versions get the body with the default type and no
                            // status.
                            response.responseHeaders =
                                headers as MutableMap<String, String> // Map<String, String> headers HTTP headers
                            response.setStatusCodeAndReasonPhrase(
                                200,
                                "OK!"
                            ) // Set status code and phrase
                            // A Content-Type header replaces the text/html mime type.
                            headers["Content-Type"]?.let { ct ->
                                response.mimeType = ct
                            }
                        }
                        response
                    } catch (e: InvalidProtocolBufferException) {
                        // On a parse exception the caller gets status 520 on Lollipop and later,
                        // or null below it.
                        Log.d(logTag, Log.getStackTraceString(e))
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            response.setStatusCodeAndReasonPhrase(
                                520,
                                "READ KO!"
                            ) // Set status code and phrase
                            response
                        } else {
                            null
                        }
                    }
                }

                ECGConstants.AssertMessages.WRITE_OK.code -> {
                    // A WRITE_OK outcome carries no body, so no response is produced.
                    Log.d(logTag, "Empty response received!")
                    null
                }

                ECGConstants.ErrorMessages.TIMEOUT_ERROR.code -> {
                    // Timeouts map to HTTP 408; every other code falls through to 520 below.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        response.setStatusCodeAndReasonPhrase(
                            408,
                            "REQUEST TIMED OUT"
                        ) // Set status code and phrase
                        response
                    } else {
                        null
                    }
                }

                else -> {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        response.setStatusCodeAndReasonPhrase(
                            520,
                            "READ KO!"
                        ) // Set status code and phrase
                        response
                    } else {
                        null
                    }
                }
            }

        }
    }
    /**
     * Turns the raw outcomes from processReceivedPacket and clearAll into ECG_SUCCESS, WRITE_OK or
     * error outcomes for its callback, choosing the payload by protocol and response type.
     */
    class GenericResponseHandler(
        private val outputCallback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit
    ) {
        fun handle(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>) {
            when (result.outcome.code) {
                ECGConstants.InternalAssertMessages.READ_OK.code -> {
                    // Reparses the raw packet that processReceivedPacket passed along with
                    // READ_OK.
                    val readProto = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(result.extra?.body)
                    // For WebSocket replies the whole packet is passed on unchanged;
                    // WebSocketResponseHandler parses it again to read the socket ID.
                    if (readProto.protocol == ECGHttpOverBT.ECGProtocol.WS) {
                        val assertSuccessMessage = ECGConstants.Outcome()
                        assertSuccessMessage.code = ECGConstants.AssertMessages.ECG_SUCCESS.code
                        assertSuccessMessage.description = ECGConstants.AssertMessages.ECG_SUCCESS.description
                        outputCallback(ECGResult(assertSuccessMessage, result.extra))
                    } else if (readProto.type == ECGHttpOverBT.ECGResponseType.STATUS_RESPONSE){
                        val assertSuccessMessage = ECGConstants.Outcome()
                        assertSuccessMessage.code = ECGConstants.AssertMessages.ECG_SUCCESS.code
                        assertSuccessMessage.description = ECGConstants.AssertMessages.ECG_SUCCESS.description
                        outputCallback(ECGResult(assertSuccessMessage, ECGResponse<Any>(readProto.body.toByteArray())))
                    } else {
                        // Other replies are unpacked as ECGGenericBody and delivered together with
                        // the packet's header map.
                        val genericBodyReadProto = readProto.body.unpack(ECGHttpOverBT.ECGGenericBody::class.java)
                        val headers = readProto.headersMap
                        val assertSuccessMessage = ECGConstants.Outcome()
                        assertSuccessMessage.code = ECGConstants.AssertMessages.ECG_SUCCESS.code
                        assertSuccessMessage.description = ECGConstants.AssertMessages.ECG_SUCCESS.description
                        outputCallback(ECGResult(assertSuccessMessage, ECGResponse(genericBodyReadProto.body.toByteArray(), headers)))
                    }
                    Log.v("${logTag}::callback","Successful request.")
                }
                ECGConstants.AssertMessages.WRITE_OK.code -> {
                    // WRITE_OK is re-sent with no response payload.
                    val assertWriteOkMessage = ECGConstants.Outcome()
                    assertWriteOkMessage.code = ECGConstants.AssertMessages.WRITE_OK.code
                    assertWriteOkMessage.description = ECGConstants.AssertMessages.WRITE_OK.description
                    outputCallback(ECGResult(assertWriteOkMessage))
                    Log.v("${logTag}::callback","Successful write.")
                }
                else -> {
                    // Codes other than READ_OK and WRITE_OK are forwarded with the outcome only,
                    // dropping any response, and logged as errors.
                    outputCallback(ECGResult(result.outcome))
                    Log.e("${logTag}::callback","${result.outcome.code} ${result.outcome.description}")
                }
            }
        }
    }
}
