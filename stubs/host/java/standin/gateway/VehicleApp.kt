// Stand-in for the gateway unit's vehicle-info application ("vehicleapp"): a device is not rebuilt.
// On its `info` subscription it sends the unit's state as one JSON `info` object at once and then
// every PERIOD_MS while the subscription is open: the unit's own VIN, serial, address and name, and
// readings that move from one send to the next (position, speed, satellites, signal, time). The
// unit has had no software update, so FOTA's lastUpdate is absent.
package standin.gateway

import org.json.JSONObject
import java.time.Instant

object VehicleApp {
    const val PERIOD_MS = 1000L

    /** The subscription's handler (GatewayDevice.streams["/vehicleapp/info"]). */
    fun info(socket: GatewayDevice.WebSocket) {
        Thread({
            var n = 1
            while (socket.open) {
                socket.push(sample(n++, socket.unit).toString())
                Thread.sleep(PERIOD_MS)
            }
        }, "gateway-vehicleapp").apply { isDaemon = true }.start()
    }

    /** The [n]th `info` object that [unit] sends on a subscription. */
    fun sample(n: Int, unit: GatewayDevice.PcmUnit): JSONObject = JSONObject()
        .put("pcmInfo", JSONObject().put("serial", unit.name.removePrefix("PCM_")).put("partnumber", "87654321")
            .put("vin", unit.vin).put("bundle", "2.4.1"))
        .put("antennaInfo", JSONObject()
            .put("gpsInfo", JSONObject().put("antennaStatus", "OK").put("latitude", "%.5f".format(45.07 + n / 1e4))
                .put("longitude", "%.5f".format(7.68 + n / 1e4)).put("altitude", "${240 + n % 3}")
                .put("speed", "${(n * 7) % 40}").put("direction", "${(n * 15) % 360}").put("fixtype", "3D")
                .put("satellites", "${6 + n % 5}").put("timestamp", Instant.ofEpochSecond(1_700_000_000L + n).toString()))
            .put("modemInfo", JSONObject().put("antennaStatus", "OK").put("operator", "Stand-in Mobile")
                .put("connectionStatus", "Registered").put("signalStrength", "${-70 - n % 10}"))
            .put("bluetoothInfo", JSONObject().put("antennaStatus", "OK").put("macAddress", unit.mac)
                .put("alias", unit.name).put("connectedDevices", "1").put("connectionStatus", "Connected"))
            .put("wifiInfo", JSONObject().put("antennaStatus", "OK").put("ssid", unit.name)))
        .put("fotaInfo", JSONObject().put("status", "Idle"))
}
