package com.dorvera.moblibexcomgateway.control.network

import com.google.protobuf.Any
import com.google.protobuf.ByteString
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.control.authentication.AuthenticationManager
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import com.dorvera.moblibexcomgateway.model.ECGSubscribeRequest
import java.net.URI
import java.util.Random
import okhttp3.Request
import okio.Buffer

/**
 * Builds ECGHttpOverBT requests. Every builder takes a fresh identifier from one shared counter,
 * and the methods synchronize on this object, so two requests never read the same counter value at
 * once.
 */
object BTPacketManager {

    /**
     * Starts at a random value, so identifiers are not the same on every process start.
     */
    private var requestIdCounter: Int = Random().nextInt()

    /**
     * Captures the counter's value when the object is created, before any request is built.
     */
    val firstReqID: Int = requestIdCounter

    /**
     * Returns the next request identifier, wrapping around at [Integer.MAX_VALUE].
     */
    @Synchronized
    private fun nextRequestId(): Int {
        // MAX_VALUE is never handed out. If the counter is at MAX_VALUE - 1, that value is
        // returned and the counter becomes MAX_VALUE. The next call resets it to MIN_VALUE and
        // returns MIN_VALUE.
        if (requestIdCounter == Integer.MAX_VALUE) {
            requestIdCounter = Integer.MIN_VALUE
        }
        val matchId = requestIdCounter
        requestIdCounter++
        return matchId
    }

    /**
     * Creates a [ECGHttpOverBT.ECGHttpOverBTRequest] to close the WebSocket connection identified by socketID
     * @param socketID The socket identifier
     * @return The request
     */
    @Synchronized
    internal fun createECGOverBTCloseWebSocketRequest(socketID: Int): ECGHttpOverBT.ECGHttpOverBTRequest {

        //Request build
        val requestBuilder = ECGHttpOverBT.ECGHttpOverBTRequest.newBuilder()
        requestBuilder.type = ECGHttpOverBT.ECGRequestType.SOCKET_CLOSE_REQUEST

        //Building headers

        //Add X-ExComGw-Auth-Token header
        if (AuthenticationManager.authToken != null) {
            requestBuilder.putHeaders(AuthenticationManager.authTokenId, AuthenticationManager.authToken)
        }

        // The socket is addressed by its negated identifier, so socket 5 is sent as -5.
        requestBuilder.wsIdentifier = -socketID
        requestBuilder.protocol = ECGHttpOverBT.ECGProtocol.WS
        requestBuilder.method = ECGHttpOverBT.ECGHttpMethod.POST
        requestBuilder.requestIdentifier = nextRequestId()
        return requestBuilder.build()
    }

    /**
     * Creates a [ECGHttpOverBT.ECGHttpOverBTRequest] to create a STP connection.
     * Method used to send the first open socket request.
     * @param serviceName The name of the service to open the sockets
     * @return An [ECGHttpOverBT.ECGHttpOverBTRequest] object with the socket open command.
     */
    @Synchronized
    internal fun createECGOverBTPublishOpenSocketRequest(serviceName: String): ECGHttpOverBT.ECGHttpOverBTRequest {

        //Request build
        val requestBuilder = ECGHttpOverBT.ECGHttpOverBTRequest.newBuilder()
        requestBuilder.type = ECGHttpOverBT.ECGRequestType.STP_PUBLISH_REQUEST

        // Zero marks a socket that is not open yet. Data requests carry the service's socketID
        // instead.
        requestBuilder.wsIdentifier = 0

        requestBuilder.host = NetworkManager.getInstance().defaultUrlString
        // parseInt throws NumberFormatException if the configured port is not a plain integer.
        requestBuilder.port = Integer.parseInt(NetworkManager.getInstance().defaultPort)

        //Path formatting
        requestBuilder.path = NetworkManager.getInstance().appName + "/" + serviceName

        //Building headers

        //Add X-ExComGw-Auth-Token header
        if (AuthenticationManager.authToken != null) {
            requestBuilder.putHeaders(AuthenticationManager.authTokenId, AuthenticationManager.authToken)
        }

        requestBuilder.protocol = ECGHttpOverBT.ECGProtocol.WS
        requestBuilder.method = ECGHttpOverBT.ECGHttpMethod.POST
        requestBuilder.requestIdentifier = nextRequestId()

        return requestBuilder.build()
    }

    /**
     * Creates a [ECGHttpOverBT.ECGHttpOverBTRequest] with STP packet inside
     * @param service The service to publish to.
     * @param data The bytes to send.
     * @return The [ECGHttpOverBT.ECGHttpOverBTRequest] with STP packet built inside the body.
     */
    @Synchronized
    internal fun createECGOverBTPublishRequest(service: ECGPublishService, data: ByteArray): ECGHttpOverBT.ECGHttpOverBTRequest {

        //Request build
        val requestBuilder = ECGHttpOverBT.ECGHttpOverBTRequest.newBuilder()
        requestBuilder.type = ECGHttpOverBT.ECGRequestType.STP_PUBLISH_REQUEST

        requestBuilder.wsIdentifier = service.getSocketID()

        requestBuilder.host = NetworkManager.getInstance().defaultUrlString
        requestBuilder.port = Integer.parseInt(NetworkManager.getInstance().defaultPort)

        //Path formatting
        requestBuilder.path = NetworkManager.getInstance().appName + "/" + service.serviceName

        //Building headers

        //Add X-ExComGw-Auth-Token header
        if (AuthenticationManager.authToken != null) {
            requestBuilder.putHeaders(AuthenticationManager.authTokenId, AuthenticationManager.authToken)
        }

        requestBuilder.protocol = ECGHttpOverBT.ECGProtocol.WS
        requestBuilder.method = ECGHttpOverBT.ECGHttpMethod.POST

        //Body
        //Convert the data bytes into a bytestring and then to a Generic object
        val bodyByteString = ByteString.copyFrom(data)
        val builderBody = ECGHttpOverBT.ECGGenericBody.newBuilder()
        builderBody.body = bodyByteString
        // Wrapping in Any records the ECGGenericBody type URL, so the receiver can unpack the body
        // by type.
        val bodyAny = Any.pack(builderBody.build())
        requestBuilder.body = bodyAny

        requestBuilder.requestIdentifier = nextRequestId()

        return requestBuilder.build()
    }

    /**
     * Creates a [ECGHttpOverBT.ECGHttpOverBTRequest] from a [ECGSubscribeRequest] object
     * @param request A [ECGSubscribeRequest] object to be converted to a [ECGHttpOverBT.ECGHttpOverBTRequest] format
     * @return The [ECGHttpOverBT.ECGHttpOverBTRequest] format
     */
    @Synchronized
    internal fun createECGOverBTSubscribeRequest(request: ECGSubscribeRequest): ECGHttpOverBT.ECGHttpOverBTRequest {

        //Request build
        val requestBuilder = ECGHttpOverBT.ECGHttpOverBTRequest.newBuilder()
        requestBuilder.type = request.type

        //Adding wsIdentifier
        requestBuilder.wsIdentifier = 0

        //Checking if the service is a URL, if it's a URL it will be parsed to put in the correct fields
        //if it's not will be added the baseURL and port, along with the application name to build the full URL

        if (isHttpUrl(request.service)) {
            val destination = URI.create(request.service)
            requestBuilder.host = destination.host
            requestBuilder.port = if (destination.port != -1) destination.port else destination.toURL().defaultPort
            requestBuilder.path = destination.path
        } else {
            requestBuilder.host = NetworkManager.getInstance().defaultUrlString
            requestBuilder.port = Integer.parseInt(NetworkManager.getInstance().defaultPort)
            //Path formatting
            val servicePath = "/" + NetworkManager.getInstance().appName + "/" + request.service
            requestBuilder.path = servicePath
        }

        //Headers
        //Add custom headers
        for (s in request.customHeaders.keys) {
            requestBuilder.putHeaders(s, request.customHeaders[s])
        }

        //Add X-ExComGw-Auth-Token header
        if (AuthenticationManager.authToken != null) {
            requestBuilder.putHeaders(AuthenticationManager.authTokenId, AuthenticationManager.authToken)
        }

        requestBuilder.protocol = request.protocol
        requestBuilder.method = ECGHttpOverBT.ECGHttpMethod.POST

        //Body
        //Convert the data bytes into a bytestring and then to a Generic object
        val bodyByteString = ByteString.copyFrom(request.body)

        val builderBody = ECGHttpOverBT.ECGGenericBody.newBuilder()
        builderBody.body = bodyByteString
        val bodyAny = Any.pack(builderBody.build())

        requestBuilder.body = bodyAny
        requestBuilder.requestIdentifier = nextRequestId()

        return requestBuilder.build()
    }

    /**
     * Checks if the url is a HTTP url or a service.
     * @param url The url to be analyzed
     * @return boolean representing if it's a url or not.
     */
    private fun isHttpUrl(url: String): Boolean {
        // URI.create throws IllegalArgumentException on bad syntax; that case, like any scheme
        // other than http or https (for example "ws"), counts as a service name.
        return try {
            val uri = URI.create(url)
            uri.scheme == "http" || uri.scheme == "https"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Creates a [ECGHttpOverBT.ECGHttpOverBTRequest] from a [Request] object
     * @param request A [Request] object to be converted to a [ECGHttpOverBT.ECGHttpOverBTRequest] format
     * @param method String representing the method to use (GET, POST)
     * @param requestType The request type to use [ECGHttpOverBT.ECGRequestType]
     * @return The [ECGHttpOverBT.ECGHttpOverBTRequest] format
     */
    @Synchronized
    internal fun httpToECGOverBTRequest(request: Request, method: String, requestType: ECGHttpOverBT.ECGRequestType = ECGHttpOverBT.ECGRequestType.WEB_RESOURCE_REQUEST): ECGHttpOverBT.ECGHttpOverBTRequest {

        //Request build
        val requestBuilder = ECGHttpOverBT.ECGHttpOverBTRequest.newBuilder()
        requestBuilder.type = requestType

        requestBuilder.host = request.url().host() ?: ""
        // OkHttp reports the scheme's default port when the URL has none: 80 for http, 443 for
        // https.
        requestBuilder.port = request.url().port()
        requestBuilder.path = request.url().encodedPath() ?: ""
        // A URL without a query gives null here, which is stored as an empty string.
        requestBuilder.querystring = request.url().query() ?: ""

        //Building headers (simple)
        for (key in request.headers().names()) {
            // header(key) returns only the last value, so a header sent several times keeps a
            // single value.
            requestBuilder.putHeaders(key, request.header(key))
        }

        //Add X-ExComGw-Auth-Token header
        if (AuthenticationManager.authToken != null) {
            requestBuilder.putHeaders(AuthenticationManager.authTokenId, AuthenticationManager.authToken)
        }

        requestBuilder.protocol = ECGHttpOverBT.ECGProtocol.HTTP

        //Setting the method and dealing with body
        when (method) {
            "GET" -> {
                requestBuilder.method = ECGHttpOverBT.ECGHttpMethod.GET
            }
            "POST" -> {
                requestBuilder.method = ECGHttpOverBT.ECGHttpMethod.POST
                // A POST with no body still sends an empty packed body.
                val body = Buffer()
                if (request.body() != null) {
                    request.body()!!.writeTo(body)
                }

                //Convert the body bytes into a bytestring and then to a Generic object
                val bodyByteString = ByteString.copyFrom(body.readByteArray())
                val builderBody = ECGHttpOverBT.ECGGenericBody.newBuilder()
                builderBody.body = bodyByteString
                val bodyAny = Any.pack(builderBody.build())
                requestBuilder.body = bodyAny
            }
            else -> {
                requestBuilder.method = ECGHttpOverBT.ECGHttpMethod.GET
            }
        }

        requestBuilder.requestIdentifier = nextRequestId()
        return requestBuilder.build()
    }
}
