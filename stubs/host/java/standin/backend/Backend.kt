// Stands in for the app's REST backend (users, reference lists, GDPR form, paired VINs and the
// server's pairing operations): a small HTTP server on this machine with in-memory state, seeded from
// the data files in stubs/host/resources/backend. The app finds it through the cup.api.url setting.
package standin.backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.abs

object Backend {
    /** The setting that the app's ApiClient reads its base URL from. */
    const val URL_SETTING = "cup.api.url"

    /** A user account; [profile] holds the JSON fields of the user info (name, surname, ..., roleCase, gdpr). */
    class User(val id: String, val email: String, var password: String?, var complete: Boolean,
               val profile: MutableMap<String, Any?>) {
        /** The language of each password reset asked for this account, oldest first. */
        val passwordResets = mutableListOf<String>()
    }

    /**
     * A vehicle of the fleet: each poll of a pairing operation moves one step along [steps]. One that
     * can pair has its own gateway unit: its Bluetooth address [unitMac] and name [unitName].
     */
    internal class Vehicle(val vin: String, val online: Boolean, val steps: List<String>,
                           val errorDescription: Any?, val unitMac: String?, val unitName: String?)

    internal class Operation(val id: String, val vehicle: Vehicle, val password: String, val expirationTs: Long) {
        var step = -1
        val status get() = if (step < 0) "Initiated" else vehicle.steps[step]
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java)

    @Suppress("UNCHECKED_CAST")
    internal val countries = data("countries.json") as List<Map<String, Any?>>
    @Suppress("UNCHECKED_CAST")
    internal val languages = data("languages.json") as List<Map<String, Any?>>
    internal val gdprForm = data("gdpr-form.json")
    internal val fleet = (data("vehicles.json") as List<*>).map { it as Map<*, *> }.associate {
        val vin = it["vin"] as String
        val unit = it["unit"] as Map<*, *>?
        vin to Vehicle(vin, it["online"] == true, (it["steps"] as List<*>).map { s -> s as String }, it["errorDescription"],
            unit?.get("mac") as String?, unit?.get("name") as String?)
    }
    @Suppress("UNCHECKED_CAST")
    private val seed = data("seed.json") as Map<String, Any?>
    private val defaultProfile = seed["defaultProfile"] as Map<*, *>

    internal val users = LinkedHashMap<String, User>()
    internal val pairedVinsByEmail = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    internal val operations = HashMap<String, Operation>()
    private var userCount = 0
    private var url: String? = null

    /** While true, every connection is dropped unanswered (a network failure, for the app's error paths). */
    @Volatile
    var unreachable = false

    init {
        reset()
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 = a free port) once per class loader, points the app at it
     * (System property [URL_SETTING]) and returns its base URL `http://127.0.0.1:<port>/`.
     */
    @Synchronized
    fun start(port: Int = 0): String {
        val base = url ?: run {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            server.createContext("/", Endpoints::handle)
            // The server's threads take the daemon flag of the thread that starts it: they keep no JVM alive.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            "http://127.0.0.1:${server.address.port}/"
        }
        url = base
        System.setProperty(URL_SETTING, base)
        return base
    }

    /** Back to the seed state of seed.json: its users and paired VINs, no pairing operation. */
    @Synchronized
    fun reset() {
        unreachable = false
        users.clear()
        pairedVinsByEmail.clear()
        operations.clear()
        userCount = 0
        for (u in seed["users"] as List<*>) {
            u as Map<*, *>
            @Suppress("UNCHECKED_CAST")
            addUser(u["email"] as String, u["password"] as String?, u["complete"] != false,
                    (u["profile"] ?: defaultProfile) as Map<String, Any?>)
        }
        for (p in seed["pairedVins"] as List<*>) {
            p as Map<*, *>
            addPairedVin(p["email"] as String, p["vin"] as String, p["name"] as String, (p["color"] as Long).toInt())
        }
    }

    /**
     * Adds an account. A complete one (user info 200) needs every required profile field: by default it
     * gets the seed's default profile. A partial one (user info 206) holds what [profile] gives.
     */
    @Synchronized
    fun addUser(email: String, password: String?, complete: Boolean = true,
                profile: Map<String, Any?> = defaultProfile.entries.associate { (k, v) -> k as String to v }): User {
        require(!complete || Endpoints.profileError(profile) == null) { "incomplete profile: $profile" }
        val key = email.trim().lowercase()
        return User(newUserId(), key, password, complete, profile.toMutableMap()).also { users[key] = it }
    }

    @Synchronized
    fun user(email: String): User? = users[email.trim().lowercase()]

    /** Adds (or updates) a paired VIN of the fleet for [email], as POST cup/pairedVinList does; its unit's MAC by default. */
    @Synchronized
    fun addPairedVin(email: String, vin: String, name: String = vin, color: Int = 0, macAddress: String = fleet[vin]?.unitMac.orEmpty()) {
        val authInfo = mapOf("macAddress" to macAddress, "ssid" to ssidOf(vin), "expirationTs" to 0L)
        val contextInfo = mapOf("name" to name, "color" to color, "connectionTs" to 0L)
        val (status, error) = putPairedVin(email, mapOf("VIN" to vin, "authInfo" to toJson(authInfo), "contextInfo" to toJson(contextInfo)))
        require(status == 204) { "$vin: $error" }
    }

    /** The paired VINs of [email] as the server lists them: `{VIN, authInfo, contextInfo}`. */
    @Synchronized
    fun pairedVins(email: String): List<Map<String, Any?>> = pairedVinsByEmail[email.trim().lowercase()]?.values?.toList() ?: emptyList()

    /** The status a pairing operation reached (Initiated before its first poll); null once ended or unknown. */
    @Synchronized
    fun operationStatus(operationId: String): String? = operations[operationId]?.status

    internal fun putPairedVin(email: String, pairedVin: Map<*, *>?): Pair<Int, Any?> {
        val vin = (pairedVin?.get("VIN") as? String)?.uppercase() ?: return 400 to Endpoints.error("VIN missing")
        if (vin !in fleet) return 409 to Endpoints.error("Invalid VIN")
        val authInfo = parse(pairedVin["authInfo"] as? String) as? Map<*, *>
        if ((authInfo?.get("macAddress") as? String).isNullOrEmpty() || parse(pairedVin["contextInfo"] as? String) !is Map<*, *>) {
            return 400 to Endpoints.error("authInfo with a macAddress and contextInfo are needed")
        }
        pairedVinsByEmail.getOrPut(email.trim().lowercase()) { LinkedHashMap() }[vin] =
            linkedMapOf("VIN" to vin, "authInfo" to pairedVin["authInfo"], "contextInfo" to pairedVin["contextInfo"])
        return 204 to null
    }

    internal fun newUserId() = "user-${++userCount}"

    /** The gateway's network name that the server hands out for a VIN. */
    internal fun ssidOf(vin: String) = "PCM_" + vin.takeLast(16)

    /** JSON text to maps, lists, strings, booleans and numbers (whole numbers as Long); null if it is no JSON. */
    internal fun parse(text: String?): Any? = try {
        text?.let { normalize(json.fromJson(it)) }
    } catch (e: Exception) {
        null
    }

    internal fun toJson(value: Any?): String = json.toJson(value)

    private fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k as String to normalize(v) }
        is List<*> -> value.map(::normalize)
        is Double -> if (value % 1.0 == 0.0 && abs(value) < 1e15) value.toLong() else value
        else -> value
    }

    private fun data(name: String): Any? =
        parse(Backend::class.java.getResourceAsStream("/backend/$name")!!.use { it.readBytes().toString(Charsets.UTF_8) })
}
