/*
 * Checks the vehicle info section in both states. With no connection it shows only the error view.
 * While Loader 3's unit is connected it shows a pager of six pages of that unit's values. pages
 * gives each page's object path in the info JSON and its row keys. sends finds which numbered
 * samples from the unit a page's rows match, which shows the values are the unit's and keep
 * changing. Disconnecting brings the error view back.
 */
package eu.jalvirix.cup_android.ui.vei

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.ui.MainActivity
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.gateway.GatewayDevice
import standin.gateway.VehicleApp

@RunWith(RobolectricTestRunner::class)
class VehicleInfoSectionFragmentTest {
    /** Each page's object in `info` and the keys of its rows, in screen order. */
    private val pages = listOf(
        "pcmInfo" to "serial partnumber vin bundle",
        "antennaInfo.gpsInfo" to "antennaStatus latitude longitude altitude speed direction fixtype satellites timestamp",
        "antennaInfo.modemInfo" to "antennaStatus operator connectionStatus signalStrength",
        "antennaInfo.bluetoothInfo" to "antennaStatus macAddress alias connectionStatus connectedDevices",
        "antennaInfo.wifiInfo" to "antennaStatus ssid",
        "fotaInfo" to "status lastUpdate")

    @Test
    fun showsTheUnitsInfoPagesOnlyWhileAVehicleIsConnected() {
        startStandIns()
        signIn("tech@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the section from home and returns it; called again after going back, since a new
        // fragment instance is shown then.
        fun open(): VehicleInfoSectionFragment {
            waitFor { activity.findViewById<View>(R.id.vehicle_info) != null }
            activity.findViewById<View>(R.id.vehicle_info).performClick()
            waitFor { activity.currentFragment is VehicleInfoSectionFragment }
            return activity.currentFragment as VehicleInfoSectionFragment
        }
        var section = open()
        val errorView = { section.requireView().findViewById<View>(ViewIds.error_desc) }
        waitFor { errorView().isShown }
        assertFalse(section.requireView().findViewById<View>(ViewIds.pager).isShown)
        activity.onBackPressed()
        // Loader 3's unit: the pages show its own VIN, serial and address
        val unit = GatewayDevice.units.single { it.vin == "VINPAIRABLE000003" }
        MpmNetwork.connect(unit.device, null)
        section = open()
        val pager = section.requireView().findViewById<ViewPager>(ViewIds.pager)
        waitFor { pager.isShown && !errorView().isShown }
        // Row texts of the resumed child fragment, which is the page the pager shows.
        fun shown() = section.childFragmentManager.fragments.single { it.isResumed }.requireView()
            .findViewById<ViewGroup>(ViewIds.values).children.map { (it as TextView).text.toString() }.toList()
        // the numbers of the stand-in's sends whose values the current page shows
        fun sends(page: Int) = (1..100).filter { n ->
            val info = pages[page].first.split('.').fold(VehicleApp.sample(n, unit)) { o, key -> o.getJSONObject(key) }
            // Rows are compared in order with the values of sample n at the page's path, and a
            // missing key counts as ---.
            shown() == pages[page].second.split(' ').map { info.optString(it, "---") }
        }
        // Every page must match at least one sample between 1 and 100.
        for (page in pages.indices) {
            pager.currentItem = page
            waitFor { sends(page).isNotEmpty() }
        }
        assertEquals("---", shown().last()) // FOTA's lastUpdate, which the unit does not send

        // Four backs move the pager from page 5 to page 1 instead of leaving the section.
        repeat(4) { activity.onBackPressed() }
        assertEquals(1, pager.currentItem)
        // Exactly one sample matches now; a match with a higher number shows the page keeps
        // refreshing.
        val first = sends(1).single()
        waitFor { sends(1).any { it > first } }

        // Once disconnected, the section switches back to the error view with the pager hidden.
        MpmNetwork.disconnect()
        waitFor { errorView().isShown && !pager.isShown }
        activity.onBackPressed()
        activity.onBackPressed()
        // Back on home, the vehicle_info entry is shown again.
        waitFor { activity.findViewById<View>(R.id.vehicle_info)?.isShown == true }
    }
}
