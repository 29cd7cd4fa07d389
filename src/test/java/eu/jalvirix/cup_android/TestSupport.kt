/*
 * Shared helpers for the Robolectric UI tests. They reset the Backend, the GatewayDevice and the
 * UserSession, sign a user in by writing the session fields directly, and drive the main looper
 * until a condition holds. waitFor and await turn the looper in real time while coroutine work
 * runs on other threads. idleUntil instead advances the looper's own clock in larger steps, so
 * that delayed posts fire. openRemoteAssistance chains these in a fixed order: reset, sign in,
 * load the user info, optionally link the gateway, then open Main and click through to the RAS
 * screen.
 */
package eu.jalvirix.cup_android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.session.UserSession
import eu.jalvirix.cup_android.ui.WizardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.backend.Backend
import standin.gateway.GatewayDevice
import java.time.Duration

/** The replacement backend back in its seed state, the gateway device present, and nobody signed in. */
fun startStandIns() {
    // Start runs before reset, so that reset acts on a running backend and returns its data to the
    // seed state for every test that calls this.
    Backend.start()
    Backend.reset()
    GatewayDevice.install()
    // Both session fields are cleared, so a test starts signed out unless it calls signIn
    // afterwards.
    UserSession.storedUserId = null
    UserSession.cachedAccessToken = null
}

/** Signs [email] in as the sign-in stand-in would: its token is the Bearer the backend maps to the user. */
fun signIn(email: String) {
    UserSession.storedUserId = email
    UserSession.cachedAccessToken = "at:$email:1"
}

/** [v] and every view below it, depth first. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Lets the main looper and background work run until [condition] holds (fails after [timeoutMs] of real time). */
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline is checked before each idle step. A condition that never holds therefore
        // fails with the timeout in its message instead of hanging, and by default each wait is
        // bounded at 20 000 ms.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Each pass advances the looper clock by 50 ms so that due main-thread messages run, then
        // sleeps 10 ms of real time so that IO-thread coroutines can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Runs [block] off the main thread, as the app's coroutines do, while the main looper turns; returns its result. */
fun <T> await(block: suspend () -> T): T {
    @Suppress("OPT_IN_USAGE")
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    // Completion is polled rather than awaited directly, because the block may post to the main
    // looper, which only runs while waitFor idles it. runBlocking then only collects a finished
    // result, and await rethrows any exception the block threw.
    waitFor { result.isCompleted }
    return runBlocking { result.await() }
}

// --- Remote assistance ---

/**
 * Main signed in as tech@example.com, the gateway unit connected through MpmNetwork when
 * [connected], then the home screen's fleet_check: the RAS screen.
 */
fun openRemoteAssistance(connected: Boolean = true): eu.jalvirix.cup_android.ui.MainActivity {
    startStandIns()
    signIn("tech@example.com")
    // The user info is loaded before Main is built, so that the screens find the profile already
    // present.
    await { eu.jalvirix.cup_android.repository.UserRepository.getUserInfo() }
    if (connected) {
        var linked = false
        // connect reports through its callback: linked is written there and polled by waitFor
        // until it becomes true.
        eu.jalvirix.cup_android.middlewares.MpmNetwork.connect(GatewayDevice.device) { linked = it }
        waitFor { linked }
    }
    val activity = org.robolectric.Robolectric.buildActivity(eu.jalvirix.cup_android.ui.MainActivity::class.java).setup().get()
    // The home screen's fleet_check button is waited for before it is clicked, and the tab layout
    // is then awaited as the sign that the RAS screen is up.
    waitFor { activity.findViewById<android.view.View>(com.cnhi.sitemanager.R.id.fleet_check) != null }
    activity.findViewById<android.view.View>(com.cnhi.sitemanager.R.id.fleet_check).performClick()
    waitFor { activity.findViewById<android.view.View>(ViewIds.tab_layout) != null }
    return activity
}

// ---- Pairing wizard ----

/** Turns the main looper in [stepMs] steps of its clock (the wizard's polls and timeouts run on it) until [condition] holds. */
fun idleUntil(stepMs: Long = 500, condition: () -> Boolean) {
    // The loop runs at most 2000 steps. With the default 500 ms step that is 1000 s of looper time
    // before error is raised, and there is no real-time deadline as in waitFor.
    repeat(2000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(10)
    }
    error("condition not met")
}

/**
 * Each wizard page is a fragment tagged WIZARD_PAGE_ followed by its number, so a page counts as
 * reached once a fragment with that tag is found.
 */
fun WizardActivity.onPage(page: Int) = supportFragmentManager.findFragmentByTag("WIZARD_PAGE_$page") != null

/** On page 1: opens the VIN chooser and submits [vin] as a person types it. */
fun WizardActivity.chooseVin(vin: String) {
    findViewById<View>(R.id.next_step).performClick()
    // The dialog is taken only while it is showing, and only once its new_vin field exists. An
    // older dialog still held by ShadowDialog is therefore not mistaken for the chooser.
    idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.new_vin) != null }
    ShadowDialog.getLatestDialog().run {
        // The text is set before use is clicked, so the dialog reads the full VIN at click time.
        findViewById<EditText>(R.id.new_vin).setText(vin)
        findViewById<View>(R.id.use).performClick()
    }
}
