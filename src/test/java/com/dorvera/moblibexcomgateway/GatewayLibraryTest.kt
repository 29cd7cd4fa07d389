/*
 * Drives the library's network, sign-in, request and wake-up entry points under Robolectric
 * against GatewayDevice, whose handlers, streams and socket lists each test sets and inspects.
 * setUp clears the library's process-wide state, installs GatewayDevice and initializes a fresh
 * NetworkManager; tearDown disconnects it. Callbacks arrive on the library's own threads or
 * through the main looper, so each test collects them in thread-safe lists and waits with await,
 * which keeps that looper running. Requests first report a WRITE_OK acknowledgement, which reply
 * skips to reach the actual answer.
 */
package com.dorvera.moblibexcomgateway

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.dorvera.moblibexcomgateway.control.authentication.AuthenticationManager
import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.control.network.NetworkManager.ConnectionState
import com.dorvera.moblibexcomgateway.control.network.RequestManager
import com.dorvera.moblibexcomgateway.control.network.WakeUpService
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication.ECGPcmApplicationStatus
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import com.dorvera.moblibexcomgateway.model.ECGSubscribeRequest
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.gateway.GatewayDevice
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The gateway library's jobs, driven through NetworkManager.getInstance() against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GatewayLibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var manager: NetworkManager
    /**
     * Base of every request and subscription address in these tests; its paths under /ras match
     * the handlers the tests register on GatewayDevice.
     */
    private val url = "http://192.168.249.65:2020"

    @Before
    fun setUp() {
        // The library keeps one NetworkManager per process, bound to the Bluetooth adapter and
        // context it was initialized with; Robolectric gives each test new ones.
        NetworkManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The token lives on the AuthenticationManager object, so a sign-in from an earlier test
        // would otherwise still be in place.
        AuthenticationManager.authToken = null
        // Installed before the manager is created and initialized, so the adapter it binds to
        // already knows the gateway.
        GatewayDevice.install()
        manager = NetworkManager.getInstance()
        // The "ras" given here is the prefix seen in the gateway paths, in the ras/diagnostics
        // publish topic and in the page the web test loads.
        manager.initialize(app, "ras")
    }

    @After
    fun tearDown() = manager.doDisconnect()

    /** Runs the main looper until [condition] holds; the link's threads work meanwhile. */
    private fun await(condition: () -> Boolean) {
        // Ten seconds of real time; the condition is checked before the first idle, so one that
        // already holds returns at once.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Callbacks the library posts to the main thread only run when the looper is idled
            // here; the 5 ms sleep leaves its other threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The first result that is not the WRITE_OK acknowledgement of the request. */
    private fun <T : ECGResult<Outcome, *>> reply(results: List<T>): T {
        // Example: results [WRITE_OK, ECG_SUCCESS] return the second; a reply that is itself an
        // error, such as TIMEOUT_ERROR or 401, is returned too, since only the acknowledgement
        // code is skipped.
        await { results.any { it.outcome.code != AssertMessages.WRITE_OK.code } }
        return results.first { it.outcome.code != AssertMessages.WRITE_OK.code }
    }

    private fun connect() {
        // The connection callback is ignored; only the manager's status is awaited.
        manager.doConnect(GatewayDevice.device, {})
        await { manager.pcmConnectionStatus == ConnectionState.STATE_CONNECTED }
    }

    /**
     * Subscribes with an empty JSON body and a platform header to the /ras/ws stream; the returned
     * token is what unsubscribe takes.
     */
    private fun subscribe(results: MutableList<ECGResult<Outcome, ECGResponse<*>>>) =
        manager.subscribe(ECGSubscribeRequest("{}".toByteArray(), "$url/ras/ws", mapOf("platform" to "android"))) { results += it }

    /**
     * Keeps only ECG_SUCCESS results, each read as its body's text; outcomes such as
     * CONNECTION_LOST_ERROR are left out, and a success without a body fails with a
     * NullPointerException.
     */
    private fun events(results: List<ECGResult<Outcome, ECGResponse<*>>>) =
        results.filter { it.outcome.code == AssertMessages.ECG_SUCCESS.code }.map { String(it.extra!!.body!!) }

    /**
     * Records the manager's connection and discovery callbacks in thread-safe lists and volatile
     * flags, since they may arrive on a thread other than the test's; Bluetooth on/off changes are
     * ignored.
     */
    private class Listener : NetworkManager.OnBluetoothDevicesManagerChange {
        val states = CopyOnWriteArrayList<ConnectionState>()
        val found = CopyOnWriteArrayList<BluetoothDevice>()
        @Volatile var started = false
        @Volatile var finished = false
        override fun onBluetoothConnectionStatusChange(state: ConnectionState) { states += state }
        override fun onDiscoveryFinished() { finished = true }
        override fun onDiscoveryStarted() { started = true }
        override fun onNewDeviceDiscovered(device: BluetoothDevice) { found += device }
        override fun onBluetoothStatusChange(state: Int) {}
    }

    @Test
    fun connectsByNameReportsTheLinkAndDisconnects() {
        val listener = Listener()
        manager.registerForConnectionEvents(listener)
        val results = CopyOnWriteArrayList<ECGResult<Outcome, BluetoothDevice>>()

        manager.doConnect(arrayOf("PCM_ZZZZZZZZZZZZZZZZ"), 0) { results += it }
        // With no paired device of that name the error arrives before doConnect returns, so
        // single() is checked without waiting.
        assertEquals(ErrorMessages.NO_PAIRED_DEVICES_ERROR.code, results.single().outcome.code)

        results.clear()
        // An unknown name ahead of GatewayDevice.NAME does not stop the connect; the reported
        // device's address is GatewayDevice.MAC.
        manager.doConnect(arrayOf("PCM_ZZZZZZZZZZZZZZZZ", GatewayDevice.NAME), 0) { results += it }
        await { results.isNotEmpty() }
        assertEquals(AssertMessages.ECG_SUCCESS.code, results.single().outcome.code)
        assertEquals(GatewayDevice.MAC, results.single().extra!!.address)
        assertEquals(GatewayDevice.device, manager.currentConnectedDevice)

        manager.doDisconnect()
        await { listener.states.lastOrNull() == ConnectionState.STATE_DISCONNECTED }
        assertEquals(listOf(ConnectionState.STATE_CONNECTING, ConnectionState.STATE_CONNECTED, ConnectionState.STATE_DISCONNECTED), listener.states)
        assertNull(manager.currentConnectedDevice)
    }

    @Test
    fun lostLinkReachesOpenSubscriptionsAndReconnects() {
        val connection = CopyOnWriteArrayList<ECGResult<Outcome, BluetoothDevice>>()
        // autoReconnect with a 100 ms interval makes the manager connect again by itself after
        // dropLink cuts the link.
        manager.doConnect(GatewayDevice.device, { connection += it }, autoReconnect = true, reconnectInterval = 100)
        await { manager.pcmConnectionStatus == ConnectionState.STATE_CONNECTED }
        // Each socket opened on /ras/ws receives "open" at once, so events() turns non-empty as
        // soon as the subscription is live.
        GatewayDevice.streams["/ras/ws"] = { it.push("open") }
        val results = CopyOnWriteArrayList<ECGResult<Outcome, ECGResponse<*>>>()
        subscribe(results)
        await { events(results).isNotEmpty() }

        GatewayDevice.dropLink()
        await { connection.any { it.outcome.code == ErrorMessages.CONNECTION_LOST_ERROR.code } }
        // The subscription's last result carries the same CONNECTION_LOST_ERROR as the connection
        // callback.
        assertEquals(ErrorMessages.CONNECTION_LOST_ERROR.code, results.last().outcome.code)
        await { manager.pcmConnectionStatus == ConnectionState.STATE_CONNECTED }
    }

    @Test
    fun httpRequestCarriesBodiesLargerThanAFrameBufferBothWays() {
        connect()
        // The handler answers with the body reversed and echoes the platform header back as
        // X-Seen, so byte order and headers are checked in both directions.
        GatewayDevice.http["/ras/echo"] = { call ->
            GatewayDevice.Reply(body = call.body.reversedArray(), headers = mapOf("X-Seen" to call.header("platform")!!))
        }
        // Byte i is i % 251; 251 is prime, so the pattern never lines up with a power-of-two
        // offset, and a chunk placed at such a wrong offset changes the bytes compared.
        val sent = ByteArray(50_000) { (it % 251).toByte() }
        val request = Request.Builder().url("$url/ras/echo").addHeader("platform", "android")
            .post(RequestBody.create(MediaType.parse("application/octet-stream"), sent)).build()
        val results = CopyOnWriteArrayList<ECGResult<Outcome, ECGResponse<*>>>()

        manager.performHttpRequest(request, "POST") { results += it }

        val reply = reply(results)
        assertEquals(AssertMessages.ECG_SUCCESS.code, reply.outcome.code)
        assertArrayEquals(sent.reversedArray(), reply.extra!!.body)
        assertEquals("android", (reply.extra!!.extra as Map<*, *>)["X-Seen"])
    }

    @Test
    fun requestTheGatewayNeverAnswersEndsInTimeout() {
        connect()
        // the 30 s request timeout runs on a java.util.Timer, out of Robolectric's clock: shortened
        NetworkManager::class.java.getDeclaredField("defaultRequestTimeout").apply { isAccessible = true }.setLong(manager, 300)
        // A handler returning null leaves the request unanswered, so only the shortened timeout
        // ends it; reply() skips the acknowledgement to reach TIMEOUT_ERROR.
        GatewayDevice.http["/ras/apiclient"] = { null }
        val results = CopyOnWriteArrayList<ECGResult<Outcome, ECGResponse<*>>>()

        manager.performHttpRequest(Request.Builder().url("$url/ras/apiclient").build(), "GET") { results += it }

        assertEquals(ErrorMessages.TIMEOUT_ERROR.code, reply(results).outcome.code)
    }

    @Test
    fun subscriptionDeliversEventsUntilUnsubscribed() {
        connect()
        // The first event is pushed when the socket opens; the second comes later over the same
        // socket, and both keep their order.
        GatewayDevice.streams["/ras/ws"] = { it.push("""{"name":"jobinfochanged"}""") }
        val results = CopyOnWriteArrayList<ECGResult<Outcome, ECGResponse<*>>>()

        val token = subscribe(results)
        await { events(results).isNotEmpty() }
        GatewayDevice.push("/ras/ws", """{"name":"reportactivity"}""")
        await { events(results).size == 2 }
        assertEquals(listOf("""{"name":"jobinfochanged"}""", """{"name":"reportactivity"}"""), events(results))
        // The header given in the subscribe request reaches the gateway on the socket's call.
        assertEquals("android", GatewayDevice.sockets("/ras/ws").single().call.header("platform"))

        manager.unsubscribe(token)
        // Unsubscribing closes the socket on the gateway's side, not only the local callback.
        await { GatewayDevice.sockets("/ras/ws").isEmpty() }

        // an address without a port goes to its scheme's
        manager.subscribe(ECGSubscribeRequest("{}".toByteArray(), "http://192.168.249.65/ras/ws", mapOf())) {}
        await { GatewayDevice.sockets("/ras/ws").isNotEmpty() }
        assertEquals(80, GatewayDevice.sockets("/ras/ws").single().call.request.port)
    }

    @Test
    fun discoversTheUnpairedGatewayAndBondsWithIt() {
        // Installs GatewayDevice again, unbonded, over setUp's install; the returned device is the
        // one bonded below.
        val device = GatewayDevice.install(bonded = false)
        // Bluetooth discovery on Android needs a location permission, given here as a person's
        // grant would.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val listener = Listener()
        manager.registerForConnectionEvents(listener)

        assertEquals(AssertMessages.BT_SCAN_START_SUCCESS.code, manager.startBTDevicesDiscovery())
        await { listener.finished && listener.found.isNotEmpty() }
        assertTrue(listener.started)
        assertEquals(GatewayDevice.units.map { it.device }.toSet(), manager.discoveredDevices.toSet())
        assertTrue(device !in manager.pairedDevices)

        val paired = CopyOnWriteArrayList<ECGResult<Outcome, BluetoothDevice>>()
        manager.doPair(device) { paired += it }
        await { paired.isNotEmpty() }
        assertEquals(AssertMessages.ECG_SUCCESS.code, paired.single().outcome.code)
        assertTrue(device in manager.pairedDevices)
        assertEquals(device, manager.currentPairedDevice)

        // a discovery started over a running one: the end of the one it cancelled is not the end
        listener.finished = false
        manager.startBTDevicesDiscovery()
        manager.startBTDevicesDiscovery()
        // This broadcast plays the end of the cancelled scan; after idling, finished must still be
        // false, and only the second scan's own end sets it.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(listener.finished)
        await { listener.finished }

        manager.startBTDevicesDiscovery()
        assertTrue(manager.stopBTDevicesDiscovery())
    }

    @Test
    fun publishServiceSendsToTheGatewayUntilRemoved() {
        connect()
        val results = CopyOnWriteArrayList<ECGResult<Outcome, ECGResponse<ECGPublishService>>>()

        manager.addPublishService("diagnostics") { results += it }
        // Early results may carry no service; the first one that does is taken.
        await { results.any { it.extra?.extra != null } }
        val service = results.first { it.extra?.extra != null }.extra!!.extra!!

        // send reports WRITE_OK at once; the frame reaches the gateway later.
        assertEquals(AssertMessages.WRITE_OK.code, service.send("frame 1".toByteArray()).outcome.code)
        await { GatewayDevice.published.isNotEmpty() }
        // The topic is initialize's "ras", a slash and the service name "diagnostics".
        assertEquals("ras/diagnostics", GatewayDevice.published.single().first)
        assertEquals("frame 1", String(GatewayDevice.published.single().second))

        manager.removePublishService(service)
        // Removing the service closes its socket on the gateway.
        await { GatewayDevice.sockets("ras/diagnostics").isEmpty() }
    }

    @Test
    fun applicationListAndCurrentApplicationStatus() {
        connect()
        val list = CopyOnWriteArrayList<ECGResult<Outcome, Map<String, ECGPcmApplication>>>()
        val current = CopyOnWriteArrayList<ECGResult<Outcome, ECGPcmApplication>>()

        // Both requests go out before either answer is awaited, so two are in flight over one link
        // at once.
        manager.getApplicationList { list += it }
        manager.getCurrentApplicationStatus { current += it }

        // The list is keyed by application id name.
        assertEquals(setOf("remote-assistance", "vehicle-info"), reply(list).extra!!.keys)
        val ras = reply(current)
        assertEquals(AssertMessages.ECG_SUCCESS.code, ras.outcome.code)
        assertEquals("remote-assistance", ras.extra!!.idName)
        assertEquals(ECGPcmApplicationStatus.running, ras.extra!!.status)
    }

    @Test
    fun webUiLoadsThroughTheWebViewClientAndRequestAppUi() {
        connect()
        val client = manager.getWebViewClient {}
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://192.168.249.65/ras/index.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Accept" to "text/html")
        }
        var response: WebResourceResponse? = null
        // the client blocks its (WebView) thread until the reply is in
        thread { response = client.shouldInterceptRequest(null, request) }
        await { response != null }
        assertEquals(200, response!!.statusCode)
        assertEquals("text/html", response!!.mimeType)
        assertTrue(response!!.data.readBytes().decodeToString().contains("<h1>ras</h1>"))

        val page = CopyOnWriteArrayList<ECGResult<Outcome, String>>()
        // RequestManager fetches the same page without the web view client.
        RequestManager.requestAppUI { page += it }
        assertTrue(reply(page).extra!!.contains("<h1>ras</h1>"))
    }

    @Test
    fun signsInReadsDeniedCapabilitiesAndSignsOut() {
        connect()
        val refused = CopyOnWriteArrayList<ECGResult<Outcome, String?>>()
        AuthenticationManager.performAuthentication(app, GatewayDevice.USER, "wrong") { refused += it }
        // A wrong password comes back with outcome code 401.
        assertEquals(401, reply(refused).outcome.code)

        val signedIn = CopyOnWriteArrayList<ECGResult<Outcome, String?>>()
        AuthenticationManager.performAuthentication(app, GatewayDevice.USER, GatewayDevice.PASSWORD) { signedIn += it }
        assertEquals(AssertMessages.ECG_SUCCESS.code, reply(signedIn).outcome.code)
        // The token returned as extra is the one AuthenticationManager now holds.
        assertEquals(AuthenticationManager.authToken, reply(signedIn).extra)

        val denied = CopyOnWriteArrayList<ECGResult<Outcome, HashMap<String, Array<String>>?>>()
        AuthenticationManager.getDeniedCapabilities { denied += it }
        // Denied capabilities map each application to an array of names; here vehicleapp is denied
        // configuration only.
        assertEquals(listOf("configuration"), reply(denied).extra!!["vehicleapp"]!!.toList())

        val signedOut = CopyOnWriteArrayList<ECGResult<Outcome, Unit?>>()
        AuthenticationManager.performLogout { signedOut += it }
        assertEquals(AssertMessages.ECG_SUCCESS.code, reply(signedOut).outcome.code)
        // Signing out clears the stored token.
        assertNull(AuthenticationManager.authToken)
    }

    @Test
    fun wakeUpFindsTheSleepingGatewayOverBle() {
        // initialize reports its outcome directly, not through a callback.
        assertEquals(AssertMessages.ECG_SUCCESS.code, WakeUpService.initialize(app).outcome.code)
        // as if first reached while Bluetooth was off: the adapter then has no LE scanner
        WakeUpService::class.java.getDeclaredField("leScanner").apply { isAccessible = true }.set(null, null)
        val results = CopyOnWriteArrayList<ECGResult<Outcome, String>>()

        WakeUpService.wakeUpPCM(GatewayDevice.NAME) { results += it }

        await { results.isNotEmpty() }
        assertEquals(AssertMessages.ECG_SUCCESS.code, results.first().outcome.code)
        // The result carries the name of the woken gateway.
        assertEquals(GatewayDevice.NAME, results.first().extra)

        // a second wake-up 20 s into the first scans for its own 30 s
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // Clock times counted from the first wake-up: the second starts at 20 s; at 35 s the
        // first's 30 s are over but the second's are not, so a scan is still registered; at 66 s,
        // 46 s into the second, none is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        results.clear()
        WakeUpService.wakeUpPCM(GatewayDevice.NAME) { results += it }
        await { results.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(scanner.scanCallbacks.isNotEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
