// Stand-in for the vehicles' gateway units (the "PCM"s): a device is not rebuilt. Under Robolectric's
// Bluetooth shadows each vehicle of the backend's fleet that can pair (vehicles.json) has its own
// unit: a Bluetooth device with its own MAC and name (PCM_ + 16 letters/digits) whose RFCOMM socket
// speaks the gateway protocol (frames of ECGHttpOverBT protobuf messages): it answers HTTP and status
// requests by path, opens WebSocket subscriptions and publish sockets, and takes closes. It also
// plays the radio around them: discovery finds each, bonding with one succeeds, a BLE scan sees
// their advertisements and a GATT connection to one is accepted.
package standin.gateway

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGGenericBody
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGHttpOverBTRequest
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGHttpOverBTResponse
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGProtocol
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGRequestType
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGResponseType
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplication
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplicationList
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplicationStatus
import com.google.protobuf.Any
import com.google.protobuf.ByteString
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import standin.backend.Backend
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

object GatewayDevice {
    /** The unit of Loader 2 (VINPAIRABLE000002), paired in the seed: [device]. */
    const val NAME = "PCM_0A1B2C3D4E5F6071"
    const val MAC = "0A:1B:2C:3D:4E:5F"
    /** The one account the unit's sign-in (ExComGw/login) accepts. */
    const val USER = "technician"
    const val PASSWORD = "pcm-2020"
    const val TOKEN_HEADER = "X-ExComGw-Auth-Token"
    /** How long a discovery started on the phone runs before the radio ends it. */
    const val INQUIRY_MS = 1000L

    /** One unit: the vehicle it is fitted to, its Bluetooth address and name. */
    class PcmUnit(val vin: String, val mac: String, val name: String) {
        lateinit var device: BluetoothDevice
            internal set
        /** The socket the phone gets for its next connection to this unit. */
        @Volatile internal var socket: BluetoothSocket? = null
    }

    /** One request from the phone, with its body unpacked. */
    class Call(val request: ECGHttpOverBTRequest) {
        val path: String get() = request.path
        val query: String get() = request.querystring
        val body: ByteArray = if (request.hasBody()) request.body.unpack(ECGGenericBody::class.java).body.toByteArray() else ByteArray(0)
        val text: String get() = String(body, Charsets.UTF_8)
        fun header(name: String): String? = request.headersMap[name]
    }

    class Reply(val code: Int = 200, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap(),
                val description: String = if (code == 200) "OK" else "Error $code") {
        constructor(text: String, contentType: String) : this(body = text.toByteArray(), headers = mapOf("Content-Type" to contentType))
    }

    /**
     * An open WebSocket: a subscription, which the unit pushes events on, or a publish socket, which
     * the phone sends on. The phone closes it.
     */
    class WebSocket internal constructor(val call: Call, val socketId: Int, internal val link: Link) {
        @Volatile var open = true
            internal set
        /** The unit it is open on. */
        val unit: PcmUnit get() = link.unit

        fun push(event: ByteArray) {
            if (open) link.send(link.reply(call.request, 200, event, socketId, ECGResponseType.STP_SUBSCRIBE_RESPONSE))
        }

        fun push(event: String) = push(event.toByteArray())
    }

    /** HTTP and status requests by path; a handler returns its reply, or null to answer nothing. */
    val http = ConcurrentHashMap<String, (Call) -> Reply?>()
    /** Subscriptions by path: the handler runs once the subscription is open, and may keep it to push later. */
    val streams = ConcurrentHashMap<String, (WebSocket) -> Unit>()
    /** What the phone published: path and bytes. */
    val published = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    /** Installed applications by id. */
    val apps = ConcurrentHashMap<String, ECGApplication>()
    /** Denied capabilities by application, as ExComGw/denyCapabilities reports them. */
    val deniedCapabilities = ConcurrentHashMap<String, List<String>>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val allSockets = CopyOnWriteArrayList<WebSocket>()
    private val links = CopyOnWriteArrayList<Link>()
    private val socketIds = AtomicInteger()
    private val generation = AtomicInteger()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /** The units of the fleet's vehicles that can pair. */
    val units = Backend.fleet.values.filter { it.unitMac != null }.map { PcmUnit(it.vin, it.unitMac!!, it.unitName!!) }
    /** Loader 2's unit ([MAC]). */
    val device: BluetoothDevice get() = units.single { it.mac == MAC }.device

    /** Open sockets on [path] (subscriptions: "/ras/ws"; publish sockets: "<app>/<service>"). */
    fun sockets(path: String): List<WebSocket> = allSockets.filter { it.open && it.call.path == path }

    /** The units drop their Bluetooth links (switched off, out of range); the phone may connect again. */
    fun dropLink() = links.forEach { it.end(replace = true) }

    /** Pushes [event] to every open subscription on [path]. */
    fun push(path: String, event: String) = sockets(path).forEach { it.push(event) }

    /**
     * Makes the units present: turns the phone's Bluetooth on, names each device, bonds the units of
     * the vehicles paired on the server (the seed's, after Backend.reset; none unless [bonded]: the
     * others are found by discovery and bonded by pairing), advertises them over BLE and starts
     * answering on each one's socket. Returns [device]. Call it again in each Robolectric test: it
     * starts over.
     */
    fun install(bonded: Boolean = true): BluetoothDevice {
        val myGeneration = generation.incrementAndGet()
        links.forEach { it.end(replace = false) }
        allSockets.clear()
        published.clear()
        tokens.clear()
        defaults()

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val pairedVins = Backend.pairedVinsByEmail.values.flatMap { it.keys }
        for (unit in units) {
            unit.device = adapter.getRemoteDevice(unit.mac)
            shadowOf(unit.device).apply {
                setName(unit.name)
                setCreatedBond(true)
                setBondState(if (bonded && unit.vin in pairedVins) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
                // Here every GATT connection succeeds, and the connected callback is posted to the
                // main looper. On a device, a connection attempt can fail, and the callback then
                // reports a status other than GATT_SUCCESS.
                setGattConnectionInterceptor { gatt ->
                    main.post { shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
                }
            }
            // BLE advertisement: the name, and manufacturer data (company 0xFFFF) starting with the name
            val name = unit.name.toByteArray()
            val record = byteArrayOf((name.size + 1).toByte(), 0x09) + name + byteArrayOf((name.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + name
            // Each unit is seen once, at a fixed signal strength of -60 dBm, with a timestamp
            // taken at install. A real scan keeps reporting each advertisement it receives, with
            // the strength measured at that moment.
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(unit.device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()))
            newSocket(unit)
        }
        shadowOf(adapter).setBondedDevices(bondedDevices())
        Thread({ radio(myGeneration, adapter) }, "gateway-radio").apply { isDaemon = true }.start()
        return device
    }

    private fun bondedDevices() = units.filter { it.device.bondState == BluetoothDevice.BOND_BONDED }.mapTo(mutableSetOf()) { it.device }

    /** What the unit serves from the start; a path is one line here (or one line from another stand-in after install). */
    private fun defaults() {
        http.clear()
        streams.clear()
        apps.clear()
        deniedCapabilities.clear()
        apps["remote-assistance"] = app("ras", "remote-assistance", ECGApplicationStatus.RUNNING)
        apps["vehicle-info"] = app("vehicleapp", "vehicle-info", ECGApplicationStatus.RUNNING)
        deniedCapabilities["vehicleapp"] = listOf("configuration")
        http["/ExComGw/login"] = ::login
        http["/ExComGw/logout"] = { call -> signedIn(call) { tokens.remove(call.header(TOKEN_HEADER)); Reply() } }
        http["/ExComGw/denyCapabilities"] = { call ->
            signedIn(call) {
                val list = JSONArray()
                deniedCapabilities.forEach { (app, capabilities) -> list.put(JSONObject().put("application", app).put("capabilities", JSONArray(capabilities))) }
                Reply(list.toString(), "application/json")
            }
        }
        http["/pcmstatus/applist"] = ::applicationStatus
        streams["/vehicleapp/info"] = VehicleApp::info
        RasApp.install() // the remote-assistance app: /ras/apiclient and /ras/ws
    }

    private fun app(path: String, id: String, status: ECGApplicationStatus) =
        ECGApplication.newBuilder().setPathName(path).setIdName(id).setIsInstalled(true).setStatus(status).setVersion("1.0.0").build()

    private fun login(call: Call): Reply {
        val json = JSONObject(call.text)
        if (json.optString("username") != USER || json.optString("password") != PASSWORD) return Reply(401, description = "Unauthorized")
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        return Reply(body = "{}".toByteArray(), headers = mapOf(TOKEN_HEADER to token, "Content-Type" to "application/json"))
    }

    private fun signedIn(call: Call, reply: () -> Reply): Reply =
        if (call.header(TOKEN_HEADER)?.let { it in tokens } == true) reply() else Reply(401, description = "Unauthorized")

    /** pcmstatus/applist: the whole list, or with pathName=<app> that application alone. */
    private fun applicationStatus(call: Call): Reply {
        val pathName = call.query.split('&').firstOrNull { it.startsWith("pathName=") }?.substringAfter('=')
            ?: return Reply(body = ECGApplicationList.newBuilder().putAllList(apps).build().toByteArray())
        val app = apps.values.firstOrNull { it.pathName == pathName } ?: ECGApplication.newBuilder().setPathName(pathName).setIsInstalled(false).build()
        return Reply(body = app.toByteArray())
    }

    /** Paths without a handler: an installed application's index page, else 404. */
    private fun fallback(call: Call): Reply? {
        val app = Regex("/([^/]+)/index.html").matchEntire(call.path)?.groupValues?.get(1)
        return if (app != null && apps.values.any { it.pathName == app }) {
            Reply("<html><head><title>$app</title></head><body><h1>$app</h1></body></html>", "text/html")
        } else Reply(404, description = "Not Found")
    }

    /** The socket the phone gets for its next connection to [unit], and the link that answers on it. */
    private fun newSocket(unit: PcmUnit) {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        unit.socket = socket
        links.add(Link(socket, unit).also { it.start() })
    }

    /** Plays the radio: discovery finds the units and ends after [INQUIRY_MS]; a bond made or removed is announced. */
    private fun radio(myGeneration: Int, adapter: BluetoothAdapter) {
        var discovering = false
        var discoveryStart = 0L
        val bondStates = units.associateWithTo(HashMap()) { it.device.bondState }
        while (generation.get() == myGeneration) {
            if (adapter.isDiscovering != discovering) {
                discovering = !discovering
                if (discovering) {
                    discoveryStart = System.currentTimeMillis()
                    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
                    // These found intents carry only the device and its name. The platform's
                    // ACTION_FOUND always carries EXTRA_CLASS as well and may add EXTRA_RSSI, so
                    // code that reads those extras gets nothing here.
                    units.forEach { broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it.device).putExtra(BluetoothDevice.EXTRA_NAME, it.name)) }
                } else {
                    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                }
            } else if (discovering && System.currentTimeMillis() - discoveryStart > INQUIRY_MS) {
                // Discovery is ended one second (INQUIRY_MS) after it starts. On a device, the
                // inquiry scan runs about 12 seconds.
                adapter.cancelDiscovery()
            }
            for (unit in units) {
                // Bond states are sampled every 10 ms, so a state that lasts less than that is
                // never announced. The platform broadcasts every change, BOND_BONDING included.
                val bondState = unit.device.bondState
                val previous = bondStates.put(unit, bondState)!!
                if (bondState == previous) continue
                shadowOf(adapter).setBondedDevices(bondedDevices())
                // a removed bond leaves the phone's list, and the unit takes a new one
                if (bondState == BluetoothDevice.BOND_NONE) shadowOf(unit.device).setCreatedBond(true)
                broadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit.device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
            }
            Thread.sleep(10)
        }
    }

    private fun broadcast(intent: Intent) {
        main.post { RuntimeEnvironment.getApplication().sendBroadcast(intent) }
    }

    /** One connection to [unit] on one socket: reads the phone's frames, answers through one sending thread. */
    internal class Link(private val socket: BluetoothSocket, val unit: PcmUnit) {
        private val input = DataInputStream(shadowOf(socket).outputStreamSink)
        private val output = DataOutputStream(shadowOf(socket).inputStreamFeeder)
        private val sender = Executors.newSingleThreadExecutor { Thread(it, "gateway-send").apply { isDaemon = true } }
        private val reader = Thread({ read() }, "gateway-read").apply { isDaemon = true }
        @Volatile private var ended = false

        fun start() = reader.start()

        private fun read() {
            while (!ended) {
                try {
                    check(input.readUnsignedByte() == 0x02) { "no frame start" }
                    val payload = ByteArray(input.readInt())
                    val frameLength = input.readInt()
                    input.readFully(payload)
                    input.skipBytes(frameLength - 10 - payload.size)
                    check(input.readUnsignedByte() == 0x03) { "no frame end" }
                    handle(ECGHttpOverBTRequest.parseFrom(payload))
                } catch (e: EOFException) {
                    break // the phone closed the link
                } catch (e: InterruptedIOException) {
                    break
                } catch (e: IOException) {
                    // the phone's last writing thread ended; the link itself may still be up
                    if (!socket.isConnected) break
                } catch (e: IllegalStateException) {
                    break
                }
            }
            end(replace = true)
        }

        /** Ends this connection; with [replace], a fresh socket awaits the phone's next one first. */
        fun end(replace: Boolean) {
            if (ended) return
            ended = true
            if (links.remove(this) && replace) newSocket(unit)
            allSockets.filter { it.link == this }.forEach { it.open = false }
            sender.execute { runCatching { output.close() } }
            sender.shutdown()
            reader.interrupt()
        }

        fun send(response: ECGHttpOverBTResponse) {
            if (ended) return
            val payload = response.toByteArray()
            try {
                sender.execute {
                    try {
                        output.writeByte(0x02)
                        output.writeInt(payload.size)
                        output.writeInt(payload.size + 10)
                        output.write(payload)
                        output.writeByte(0x03)
                        output.flush()
                    } catch (e: IOException) {
                        // the phone has gone
                    }
                }
            } catch (e: RejectedExecutionException) {
                // the link ended meanwhile
            }
        }

        fun reply(request: ECGHttpOverBTRequest, code: Int, body: ByteArray, socketId: Int = 0,
                  type: ECGResponseType = ECGResponseType.WEB_RESOURCE_RESPONSE, description: String = "OK",
                  headers: Map<String, String> = emptyMap()): ECGHttpOverBTResponse =
            ECGHttpOverBTResponse.newBuilder()
                .setRequestIdentifier(request.requestIdentifier)
                .setProtocol(request.protocol)
                .setType(type)
                .setWsIdentifier(socketId)
                .setCode(code)
                .setDescription(description)
                .putAllHeaders(headers)
                .setBody(Any.pack(ECGGenericBody.newBuilder().setBody(ByteString.copyFrom(body)).build()))
                .build()

        private fun handle(request: ECGHttpOverBTRequest) {
            val call = Call(request)
            when (request.type) {
                ECGRequestType.WEB_RESOURCE_REQUEST, ECGRequestType.STATUS_REQUEST -> {
                    val reply = (http[call.path] ?: ::fallback)(call) ?: return
                    val type = if (request.type == ECGRequestType.STATUS_REQUEST) ECGResponseType.STATUS_RESPONSE else ECGResponseType.WEB_RESOURCE_RESPONSE
                    send(reply(request, reply.code, reply.body, 0, type, reply.description, reply.headers))
                }
                ECGRequestType.STP_SUBSCRIBE_REQUEST, ECGRequestType.CUSTOM_SUBSCRIBE_REQUEST -> {
                    val stream = streams[call.path]
                        ?: return send(reply(request, 404, ByteArray(0), description = "Not Found"))
                    val socket = WebSocket(call, socketIds.incrementAndGet(), this)
                    allSockets.add(socket)
                    send(reply(request, 200, ByteArray(0), socket.socketId, ECGResponseType.STP_SUBSCRIBE_RESPONSE))
                    stream(socket)
                }
                ECGRequestType.STP_PUBLISH_REQUEST, ECGRequestType.CUSTOM_PUBLISH_REQUEST -> {
                    if (request.wsIdentifier == 0) {
                        // open: the ack, then the frame that hands the phone its publish service
                        val socket = WebSocket(call, socketIds.incrementAndGet(), this)
                        allSockets.add(socket)
                        repeat(2) { send(reply(request, 200, ByteArray(0), socket.socketId, ECGResponseType.STP_PUBLISH_RESPONSE)) }
                    } else {
                        published.add(call.path to call.body)
                    }
                }
                ECGRequestType.SOCKET_CLOSE_REQUEST -> allSockets.filter { it.socketId == -request.wsIdentifier }.forEach { it.open = false }
                else -> {}
            }
        }
    }

}

/**
 * The phone's RFCOMM socket to a unit comes from that unit (Robolectric's own shadow hands out one
 * socket shared by every device); registered in robolectric.properties.
 */
@Implements(BluetoothDevice::class)
class GatewayUnitShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var realDevice: BluetoothDevice

    /**
     * The uuid is ignored for a unit, and every call returns that unit's current socket. The same
     * socket keeps coming back until a link ends and install or Link.end puts a new one in its
     * place. On Android, each call creates a new unconnected socket for the given service UUID.
     */
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket? =
        GatewayDevice.units.firstOrNull { it.mac == realDevice.address }?.socket ?: super.createRfcommSocketToServiceRecord(uuid)
}
