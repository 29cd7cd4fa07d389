/*
 * Checks MainActivity's vehicles list against the Backend's paired VINs for one user. It covers
 * the first rows, a reload after Bluetooth is enabled, a pull to refresh that empties the list and
 * drops the connection, and the pairing link. The user is signed in and the user info fetched
 * before MainActivity is built. The list is then opened through the navigation menu, and rows are
 * read from the RecyclerView's children.
 */
package eu.jalvirix.cup_android.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cnhi.sitemanager.R
import com.google.android.material.navigation.NavigationView
import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.backend.Backend
import standin.gateway.GatewayDevice

@RunWith(RobolectricTestRunner::class)
class VehiclesFragmentTest {
    private val email = "tech@example.com"

    @Test
    fun pairedVinsAreListedRefreshedAndEmptyShowsTheLabel() {
        startStandIns()
        signIn(email)
        // Together with the VINs the user already has, this one makes the three rows expected
        // below.
        Backend.addPairedVin(email, "VINPAIRABLE000001", "Loader 1")
        await { UserRepository.getUserInfo() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_vehicles_list, 0)
        // Looked up on every call, since the list may not exist yet when the first waitFor runs.
        val list = { activity.findViewById<RecyclerView>(R.id.vehicles) }
        fun names() = (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }

        // three paired VINs on the backend, three rows
        waitFor { list()?.childCount == 3 }
        assertEquals(listOf("Loader 1", "Loader 2", "Loader 3"), names())

        // with Bluetooth off a tap asks to enable it; once enabled the list is reloaded from the backend
        Backend.pairedVinsByEmail[email]!!.remove("VINPAIRABLE000001")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        list().getChildAt(0).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A row tapped with Bluetooth off starts the enable request with request code 51.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 51, request.intent.action to request.requestCode)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Delivering RESULT_OK to that request is what reloads the list; the removed VIN's row is
        // then gone.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor { names() == listOf("Loader 2", "Loader 3") }

        // none left, the connected one (the first row) among them: pull to refresh disconnects it and shows the empty label
        MpmNetwork.connect(GatewayDevice.device, null)
        waitFor { list().getChildAt(0).findViewById<View>(R.id.is_connected).isShown }
        Backend.pairedVinsByEmail[email]!!.clear()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The listener is read from the field by reflection and called directly instead of
        // simulating a swipe gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        // Waits for both the empty label and the end of the refresh spinner.
        waitFor { activity.findViewById<View>(R.id.empty_list_label).isShown && !swipe.isRefreshing }
        assertEquals(View.GONE, list().visibility)
        assertEquals(null, MpmNetwork.connectedDevice)

        // how_to_pairing opens the wizard
        activity.findViewById<View>(R.id.how_to_pairing).performClick()
        // The pairing link starts WizardActivity.
        assertEquals(WizardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
