/*
 * Runs two failing pairings in one wizard. The first VIN is one the server rejects, and the second
 * has an operation that never leaves its sent state. shownBody reads the body of the latest dialog
 * only while it is showing, so a dismissed dialog counts as none. After each failure the wizard
 * must be back on page 1, where a VIN is chosen.
 */
package eu.jalvirix.cup_android.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.chooseVin
import eu.jalvirix.cup_android.idleUntil
import eu.jalvirix.cup_android.onPage
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class WizardPairingFailuresTest {
    private fun shownBody(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.body)?.text?.toString()

    @Test
    fun anUnknownVinAndAPairingThatNeverGetsReadyEndInTheirDialogs() {
        startStandIns()
        signIn("tech@example.com")
        val wizard = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        wizard.findViewById<View>(R.id.next_step).performClick()
        idleUntil { wizard.onPage(1) }

        // checkOnline answers 409
        wizard.chooseVin("NOTAVIN0000000000")
        idleUntil { shownBody() != null }
        assertEquals(wizard.getString(R.string.pairing_error_invalid_vin), shownBody())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The operation stays SentToDevice: after 300 s of polling the wizard gives up and stops it.
        wizard.chooseVin("VINNEVERREADY0001")
        idleUntil { wizard.onPage(2) }
        // The one operation on the Backend is the one this pairing started; its key is read under
        // the Backend's lock.
        val operation = synchronized(Backend) { Backend.operations.keys.single() }
        idleUntil { shownBody() != null }
        assertEquals(wizard.getString(R.string.pairing_error_timeout), shownBody())
        // Giving up also stops the operation on the Backend, after which it has no status.
        waitFor { Backend.operationStatus(operation) == null }
        idleUntil { wizard.onPage(1) }
    }
}
