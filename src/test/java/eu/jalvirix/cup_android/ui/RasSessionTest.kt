/*
 * Runs one remote assistance session from request to abort against the gateway's RasApp. The code
 * shown must equal RasApp.CODE, and the dealer dialog must name RasApp.DEALER. Accepting moves the
 * screen to a running session with a report label, and a confirmed abort returns it to
 * start_session. The ordered RasApp call list and the whole Analytics log are compared at the end,
 * so every step must add exactly its expected entries.
 */
package eu.jalvirix.cup_android.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.openRemoteAssistance
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.gateway.RasApp
import java.time.Duration

/** A10: a remote assistance session from the home screen, against the gateway unit's RAS app. */
@RunWith(RobolectricTestRunner::class)
class RasSessionTest {

    @Test
    fun codeDealerAcceptedSessionAbortedBackToIdle() {
        val activity = openRemoteAssistance()
        fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true
        fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()
        fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

        waitFor { shown(ViewIds.start_session) }
        activity.findViewById<View>(ViewIds.start_session).performClick()
        waitFor { shown(ViewIds.code) && text(ViewIds.code) == RasApp.CODE }

        // the dealer enters the code: accept or deny, with the dealer's name
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RasApp.DEALER_DELAY_MS))
        waitFor { dialog()?.findViewById<TextView>(ViewIds.dealer_info)?.text?.contains(RasApp.DEALER) == true }
        // button1 is the positive button, the acceptance, which is why acceptdealerconnection
        // follows getdealerinfo in the call list.
        dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        waitFor { shown(ViewIds.cancel_session) && text(ViewIds.report_label) == "Reading the vehicle data…" }

        // abort, confirmed: idle again
        activity.findViewById<View>(ViewIds.cancel_session).performClick()
        waitFor { dialog() != null }
        dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        waitFor { shown(ViewIds.start_session) }

        // Calls ending in jobslist are left out of the comparison. Every other call must appear
        // exactly once, in this order.
        assertEquals(listOf("initrte", "startrequestaccesscode", "requestcurrentaccesscode", "getdealerinfo", "acceptdealerconnection", "disconnect"),
            RasApp.calls.filter { !it.endsWith("jobslist") })
        // The Analytics log is compared whole, so any further event logged during the session
        // fails this test.
        assertEquals(listOf("PcmConnection", "RasRequestCode", "RasSessionStart", "RasSessionEnd: AbortedByUser"),
            ShadowLog.getLogsForTag("Analytics").map { it.msg })
    }
}
