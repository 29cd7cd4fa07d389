/*
 * Takes the remote assistance screen through its other branches in one session, in this order: a
 * code request cancelled by the user, a second request the dealer denies, and a WARNING report
 * pushed over the gateway's /ras/ws channel. The RasApp call log and the Analytics log tag are
 * checked after the first two. The expected lists therefore follow the order in which the branches
 * run.
 */
package eu.jalvirix.cup_android.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.openRemoteAssistance
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.gateway.GatewayDevice
import standin.gateway.RasApp
import java.time.Duration

/** A10's other ways: the code request cancelled, the dealer denied, a WARNING report shown as a dialog. */
@RunWith(RobolectricTestRunner::class)
class RasSessionBranchesTest {

    @Test
    fun requestCancelledDealerDeniedAndWarningReport() {
        val activity = openRemoteAssistance()
        fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true
        fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // Starts a request and waits until the code is shown. It runs twice, so after the cancel
        // the screen must offer start_session again.
        fun requestCode() {
            waitFor { shown(ViewIds.start_session) }
            activity.findViewById<View>(ViewIds.start_session).performClick()
            waitFor { shown(ViewIds.code) }
        }

        requestCode()
        activity.findViewById<View>(ViewIds.cancel_request).performClick()
        requestCode()
        // Advancing the looper clock by DEALER_DELAY_MS lets the gateway's delayed dealer event
        // fire without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RasApp.DEALER_DELAY_MS))
        waitFor { dialog()?.findViewById<View>(ViewIds.dealer_info) != null }
        // button2 is the dialog's negative button, which here is the dealer denial.
        dialog()!!.findViewById<View>(android.R.id.button2).performClick()
        waitFor { shown(ViewIds.start_session) }
        // Only disconnect and the dealer-connection calls are compared. The cancel must send
        // disconnect and the denial must send refusedealerconnection, in that order.
        assertEquals(listOf("disconnect", "refusedealerconnection"),
            RasApp.calls.filter { it == "disconnect" || it.endsWith("dealerconnection") })
        assertEquals(listOf("RasRequestCancel: CanceledByUser", "RasRequestCancel: DealerDenied"),
            ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("RasRequestCancel") })

        // a WARNING report: a dialog with the activity's text and the extra, not the label
        GatewayDevice.push("/ras/ws", """{"type":"event","name":"reportactivity","data":{"activity":"TryToReconnectToBridge","severity":"WARNING","extra":"(2/5)"}}""")
        // The body joins the activity's text with the extra, the title is the severity, and the
        // report label stays hidden.
        waitFor { dialog()?.findViewById<TextView>(ViewIds.body)?.text == "Trying to reconnect to the dealer… (2/5)" }
        assertEquals("WARNING", dialog()!!.findViewById<TextView>(ViewIds.title).text)
        assertFalse(shown(ViewIds.report_label))
    }
}
