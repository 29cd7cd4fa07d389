// Stands in for the app's REST backend: the 16 endpoints of the stand-in server (Backend.kt), each
// working on Backend's in-memory state. Every request is logged on one line to stdout.
package standin.backend

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID

internal object Endpoints {
    private const val DAY_MS = 24 * 60 * 60 * 1000L
    private val PROFILE = listOf("name", "surname", "company", "country", "state", "roleCase", "phone", "gdpr")
    private val REQUIRED = listOf("name", "surname", "country", "roleCase", "phone")
    private val GDPR = listOf("gdprVersion", "gdprApp", "gdprAppModule")
    private val random = SecureRandom()

    private class Request(exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
        val headers = exchange.requestHeaders
        val query = exchange.requestURI.rawQuery?.split('&')?.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        } ?: emptyMap()
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

        fun header(name: String): String? = headers.getFirst(name)
        fun json() = Backend.parse(body) as? Map<*, *>
        fun at(method: String, vararg path: String) = method == this.method && path.toList() == this.path
    }

    fun handle(exchange: HttpExchange) {
        if (Backend.unreachable) {
            // The connection drops without an answer, as when the network fails on the way.
            exchange.close()
            return
        }
        val (status, body) = try {
            val request = Request(exchange)
            synchronized(Backend) { route(request) }
        } catch (e: Exception) {
            500 to error(e.toString())
        }
        val bytes = body?.let { Backend.toJson(it).toByteArray(Charsets.UTF_8) }
        if (bytes != null) exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
        println("backend: ${exchange.requestMethod} ${exchange.requestURI} -> $status")
    }

    fun error(message: String) = mapOf("error" to message)

    private fun route(r: Request): Pair<Int, Any?> = when {
        r.at("POST", "user", "registeruserrequest") -> register(r)
        r.at("POST", "user", "forgotpswrequest") -> forgotPassword(r)
        r.at("GET", "logged-user", "userinfo") -> userInfo(r)
        r.at("PUT", "logged-user", "userinfo") -> updateUserInfo(r)
        r.at("PUT", "logged-user", "changepsw") -> changePassword(r)
        r.at("GET", "countries") -> 200 to Backend.countries.map { mapOf("isoCode" to it["isoCode"], "countryLabel" to it["countryLabel"]) }
        r.at("GET", "states") -> states(r.query["country"])
        r.at("GET", "languages") -> 200 to Backend.languages
        r.at("GET", "v1", "gdpr", "api", "v1", "form-descriptor") -> 200 to Backend.gdprForm
        r.path.take(2) == listOf("cup", "pairedVinList") -> pairedVinList(r)
        r.path.size > 4 && r.path.take(3) == listOf("cup", "v1", "asset") -> pairing(r, r.path[3].uppercase(), r.path.drop(4))
        else -> 404 to error("No such endpoint")
    }

    /** Why [profile] lacks a required field or names an unknown country or state; null when it is valid. */
    fun profileError(profile: Map<*, *>?): String? {
        profile ?: return "JSON object expected"
        REQUIRED.firstOrNull { (profile[it] as? String).isNullOrBlank() }?.let { return "$it missing" }
        val gdpr = profile["gdpr"] as? Map<*, *>
        if (gdpr == null || GDPR.any { (gdpr[it] as? String).isNullOrEmpty() } || gdpr["gdprPolicies"] !is List<*>) return "gdpr missing"
        val country = Backend.countries.find { it["isoCode"] == profile["country"] } ?: return "unknown country"
        val state = profile["state"] ?: return null
        return if ((country["states"] as List<*>).any { (it as Map<*, *>)["isoCode"] == state }) null else "unknown state"
    }

    /** The email of the Bearer token `at:<email>:<n>` that the sign-in stand-in hands out. */
    private fun signedInEmail(r: Request): String? {
        val parts = r.header("Authorization")?.removePrefix("Bearer ")?.split(':') ?: return null
        return if (parts.size == 3 && parts[0] == "at" && parts[1].isNotBlank() && parts[2].isNotEmpty()) parts[1].trim().lowercase() else null
    }

    private fun notRegistered(email: String) = 409 to mapOf("content" to email, "error" to "User not registered")

    private fun register(r: Request): Pair<Int, Any?> {
        // Any non-blank reCAPTCHA token passes here, and in forgotPassword too. Nothing sends the
        // token to the reCAPTCHA service. That service is how a server checks a token, and each
        // token is good for one use and a short time only.
        if (r.header("recaptchaAndroidRequestKey").isNullOrBlank()) return 403 to error("reCAPTCHA token missing")
        val body = r.json()
        profileError(body)?.let { return 400 to error(it) }
        val email = (body!!["email"] as? String)?.trim()?.lowercase()
        if (email.isNullOrEmpty() || '@' !in email) return 400 to error("email missing")
        val password = body["password"] as? String
        if (password.isNullOrEmpty() || password != body["repassword"]) return 400 to error("Passwords missing or different")
        if (Backend.users.containsKey(email)) return 409 to error("Email already registered")
        Backend.addUser(email, password, true, PROFILE.associateWith { body[it] })
        return 200 to null
    }

    private fun forgotPassword(r: Request): Pair<Int, Any?> {
        if (r.header("recaptchaAndroidRequestKey").isNullOrBlank()) return 403 to error("reCAPTCHA token missing")
        val body = r.json()
        val language = body?.get("language") as? String
        if (Backend.languages.none { it["isoCode"] == language }) return 400 to error("unknown language")
        val user = (body!!["email"] as? String)?.let { Backend.users[it.trim().lowercase()] } ?: return 404 to error("Unknown email")
        user.passwordResets += language!!
        return 200 to null
    }

    private fun userInfo(r: Request): Pair<Int, Any?> {
        val email = signedInEmail(r) ?: return 401 to error("Not signed in")
        val user = Backend.users[email] ?: return notRegistered(email)
        val p = user.profile
        return if (user.complete) {
            200 to linkedMapOf("name" to p["name"], "surname" to p["surname"], "email" to user.email, "company" to p["company"],
                "country" to p["country"], "state" to p["state"], "roleCase" to p["roleCase"], "phone" to p["phone"], "gdpr" to p["gdpr"])
        } else {
            206 to linkedMapOf<String, Any?>("id" to user.id, "email" to user.email) + PROFILE.minus("gdpr").associateWith { p[it] }
        }
    }

    /** Updates the profile; it completes a partial account and creates one that only the sign-in service knew. */
    private fun updateUserInfo(r: Request): Pair<Int, Any?> {
        val email = signedInEmail(r) ?: return 401 to error("Not signed in")
        val body = r.json()
        profileError(body)?.let { return 400 to error(it) }
        val user = Backend.users.getOrPut(email) { Backend.User(Backend.newUserId(), email, null, true, mutableMapOf()) }
        PROFILE.forEach { user.profile[it] = body!![it] }
        user.complete = true
        return 200 to null
    }

    private fun changePassword(r: Request): Pair<Int, Any?> {
        val email = signedInEmail(r) ?: return 401 to error("Not signed in")
        val user = Backend.users[email] ?: return notRegistered(email)
        val body = r.json()
        if (user.password == null || body?.get("oldpassword") != user.password) return 403 to error("Wrong password")
        val password = body!!["password"] as? String
        if (password.isNullOrEmpty() || password != body["repassword"]) return 400 to error("Passwords missing or different")
        user.password = password
        return 200 to null
    }

    private fun states(code: String?): Pair<Int, Any?> {
        code ?: return 400 to error("country missing")
        val country = Backend.countries.find { it["isoCode"] == code.uppercase() } ?: return 404 to error("Unknown country")
        return 200 to (country["states"] as List<*>).map {
            it as Map<*, *>
            mapOf("isoCode" to it["isoCode"], "countryCode" to country["isoCode"], "stateLabel" to it["stateLabel"])
        }
    }

    private fun pairedVinList(r: Request): Pair<Int, Any?> {
        val email = r.header("UserEmail")?.trim()?.lowercase()
        if (email.isNullOrEmpty()) return 400 to error("UserEmail missing")
        val list = Backend.pairedVins(email)
        return when {
            r.at("GET", "cup", "pairedVinList") -> if (list.isEmpty()) 204 to null else 200 to list
            r.at("POST", "cup", "pairedVinList") -> Backend.putPairedVin(email, r.json())
            r.method == "DELETE" && r.path.size == 3 ->
                if (Backend.pairedVinsByEmail[email]?.remove(r.path[2].uppercase()) != null) 204 to null else 404 to error("VIN not paired")
            else -> 404 to error("No such endpoint")
        }
    }

    private fun pairing(r: Request, vin: String, action: List<String>): Pair<Int, Any?> {
        val vehicle = Backend.fleet[vin] ?: return 409 to error("Invalid VIN")
        return when {
            r.method == "GET" && action == listOf("checkOnline") -> {
                if (!vehicle.online) return 406 to error("Vehicle offline")
                // the app asks this before starting: any operation still open for the VIN is cancelled
                Backend.operations.values.removeIf { it.vehicle === vehicle }
                204 to null
            }
            r.method == "POST" && action == listOf("startPairingProcess") -> {
                if (!vehicle.online) return 406 to error("Vehicle offline")
                val password = (1..12).map { "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(56)] }.joinToString("")
                val operation = Backend.Operation(UUID.randomUUID().toString(), vehicle, password, System.currentTimeMillis() + DAY_MS)
                Backend.operations[operation.id] = operation
                200 to mapOf("CUPOperationId" to operation.id)
            }
            r.method == "GET" && action.size == 2 && action[0] == "pairingProcess" -> poll(vehicle, action[1])
            r.method == "POST" && action == listOf("stopPairingProcess") -> {
                val operation = (r.json()?.get("cupOperationId") as? String)?.let { Backend.operations[it] }
                if (operation == null || operation.vehicle !== vehicle) return 404 to error("No such pairing operation")
                Backend.operations.remove(operation.id)
                200 to null
            }
            else -> 404 to error("No such endpoint")
        }
    }

    /** Each poll moves the operation one step along its vehicle's steps and answers the status reached. */
    private fun poll(vehicle: Backend.Vehicle, id: String): Pair<Int, Any?> {
        val operation = Backend.operations[id]?.takeIf { it.vehicle === vehicle } ?: return 404 to error("No such pairing operation")
        operation.step = minOf(operation.step + 1, vehicle.steps.lastIndex)
        val reply = linkedMapOf<String, Any?>("Status" to operation.status)
        when (operation.status) {
            "DeviceNotReadyToPair" -> reply["ErrorDescription"] = vehicle.errorDescription?.let(Backend::toJson)
            "Completed" -> reply["AuthInfo"] = Backend.toJson(linkedMapOf("macAddress" to vehicle.unitMac,
                "ssid" to Backend.ssidOf(vehicle.vin), "password" to operation.password, "expirationTs" to operation.expirationTs))
        }
        return 200 to reply
    }
}
