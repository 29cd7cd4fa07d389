/*
 * Tokens come from one process-wide counter, so the first success is "recaptcha-1" and each later
 * one differs; a refusal leaves the counter unchanged.
 */
package eu.jalvirix.cup_android.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in of the reCAPTCHA service: it hands back a fresh token on the main thread, or null when
 * the System property `cup.recaptcha.fail` is "true" (the service refused).
 */
object RecaptchaVerifier {
    private val counter = AtomicInteger()

    fun verifyRecaptcha(activity: Activity, onResult: (String?) -> Unit) {
        val token = if (System.getProperty("cup.recaptcha.fail") == "true") null
        else "recaptcha-${counter.incrementAndGet()}"
        // Posted even when already on the main thread, so onResult never runs inside
        // verifyRecaptcha.
        Handler(Looper.getMainLooper()).post { onResult(token) }
    }
}
