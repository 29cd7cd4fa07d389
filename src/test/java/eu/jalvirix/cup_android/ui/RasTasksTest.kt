/*
 * Opens the remote assistance screen without a gateway link and checks that the tabs stay hidden
 * while an error is shown, then connects and selects the Tasks tab. The jobs list must show the
 * failed job above the completed one. Two clicks on the failed job's restart button must produce a
 * single restartjob call, and the row must pass from Running with progress to Completed with a
 * date, its restart button hidden.
 */
package eu.jalvirix.cup_android.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.openRemoteAssistance
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.gateway.GatewayDevice
import standin.gateway.RasApp

/** The RAS screen without a vehicle hides its tabs; once connected, Tasks lists the jobs newest first and restarts a failed one once. */
@RunWith(RobolectricTestRunner::class)
class RasTasksTest {

    @Test
    fun tabsHiddenOfflineThenJobsNewestFirstAndFailedJobRestartedOnce() {
        val activity = openRemoteAssistance(connected = false)
        val tabs = activity.findViewById<TabLayout>(ViewIds.tab_layout)
        waitFor { activity.findViewById<View>(ViewIds.error_desc)?.isShown == true }
        assertEquals(View.GONE, tabs.visibility)

        // The link is made after the screen is open, with no callback, so the tabs can only appear
        // because the screen reacts to the connection itself.
        MpmNetwork.connect(GatewayDevice.device, null)
        waitFor { tabs.visibility == View.VISIBLE }
        tabs.getTabAt(1)!!.select()
        val list = activity.findViewById<RecyclerView>(ViewIds.jobs_recycler_view)
        // A row with no bound view holder maps to null, so the list comparison keeps failing until
        // every row is laid out.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView
        fun rows() = (0 until (list.adapter?.itemCount ?: 0)).map { i ->
            row(i)?.let { it.findViewById<TextView>(ViewIds.job_name).text.toString() + " " + it.findViewById<TextView>(ViewIds.job_status).text }
        }
        waitFor { rows() == listOf("Update engine parameters Failed", "Read fault codes Completed") }

        val restart = row(0)!!.findViewById<View>(ViewIds.restart_job)
        assertEquals(View.VISIBLE, restart.visibility)
        // Two back-to-back clicks must still lead to a single restartjob call, as the count below
        // asserts.
        restart.performClick()
        restart.performClick()
        // running again, with its progress; then done, with its date
        waitFor { rows()[0] == "Update engine parameters Running" && row(0)!!.findViewById<ProgressBar>(ViewIds.progression).run { isShown && progress >= 25 } }
        waitFor { rows() == listOf("Update engine parameters Completed", "Read fault codes Completed") }
        // Once the job is done, its date text must begin with an opening parenthesis.
        assertTrue(row(0)!!.findViewById<TextView>(ViewIds.job_date).text.startsWith("("))
        assertEquals(1, RasApp.calls.count { it == "restartjob" })
        assertEquals(View.GONE, row(0)!!.findViewById<View>(ViewIds.restart_job).visibility)
    }
}
