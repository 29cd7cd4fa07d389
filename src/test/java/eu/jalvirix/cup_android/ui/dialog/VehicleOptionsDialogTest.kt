/*
 * Runs connect, disconnect, edit and delete through the options sheet of the vehicles list's first
 * row. After each step it checks the home button, Room and the Backend. tapOnSheet goes through
 * the home button when it is shown, waits for the row, opens the sheet and clicks one of its
 * buttons once that button has a listener. The list and sheet fragments are looked up by type on
 * every call. Each step starts from the state the previous one left.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.data_storage.Db
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.protocol.ThemeColor
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.ui.MainActivity
import eu.jalvirix.cup_android.ui.VehiclesFragment
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class VehicleOptionsDialogTest {
    private val email = "tech@example.com"

    @Test
    fun connectDisconnectEditAndDeleteFromTheOptionsSheet() {
        startStandIns()
        signIn(email)
        await { UserRepository.getUserInfo() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Re-read on every call; magic_btn may be null while the list is shown instead of home.
        val magic = { activity.findViewById<CupButton>(R.id.magic_btn) }
        val rows = { activity.findViewById<RecyclerView>(R.id.vehicles) }
        // Each call queries Room again, so the lambdas below always see the latest stored
        // vehicles.
        val stored = { await { Db.database.vehicleDao().getAllVehicles() } }
        // the first row: Loader 2 (the seed's two vehicles are listed by VIN)
        val loader2 = { stored().single { it.vin == "VINPAIRABLE000002" } }
        // The VehiclesFragment among the navigation host's children; single() fails if there is
        // none or more than one.
        fun list() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<VehiclesFragment>().single()
        fun sheet() = list().childFragmentManager.fragments.filterIsInstance<VehicleOptionsDialog>().single()
        // From home (or the list already shown) the row's options sheet; then one of its buttons
        fun tapOnSheet(id: Int, shows: String? = null) {
            magic()?.performClick()
            waitFor { rows()?.findViewHolderForAdapterPosition(0) != null }
            rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            waitFor { list().childFragmentManager.fragments.any { it is VehicleOptionsDialog && it.view != null } }
            val button = sheet().requireView().findViewById<CupButton>(id)
            // connect's listener comes with the vehicle's state, read from Room
            waitFor { button.hasOnClickListeners() && (shows == null || button.text == shows.uppercase()) }
            button.performClick()
        }

        // connect: the row and the home button show the vehicle connected
        waitFor { magic() != null }
        tapOnSheet(R.id.connect)
        waitFor { rows().getChildAt(0).findViewById<View>(R.id.is_connected).isShown }
        // Back returns to home, whose button shows the connected vehicle's name in upper case.
        activity.onBackPressed()
        waitFor { magic()?.text == "LOADER 2" }
        assertEquals(R.drawable.connected_orange, magic().currentImageRes)

        // disconnect: "no connection"
        tapOnSheet(R.id.connect, shows = activity.getString(R.string.disconnect))
        // The connected flag is read back from Room.
        waitFor { !loader2().isCurrentConnected }
        activity.onBackPressed()
        waitFor { magic()?.text == activity.getString(R.string.no_connection).uppercase() }
        assertEquals(R.drawable.disconnected_orange, magic().currentImageRes)

        // edit: the new name and colour on the backend and in Room
        tapOnSheet(R.id.edit)
        waitFor { sheet().childFragmentManager.fragments.any { it is VehicleEditDialog && it.view != null } }
        val edit = sheet().childFragmentManager.fragments.filterIsInstance<VehicleEditDialog>().single().requireView()
        edit.findViewById<EditText>(R.id.vehicle_new_name).setText("Harvester")
        (edit.findViewById<ViewGroup>(R.id.colors_container).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        edit.findViewById<CupButton>(R.id.save).performClick()
        waitFor { loader2().name == "Harvester" }
        assertEquals(ThemeColor.C3, loader2().color)
        // The Backend keeps name and colour inside the contextInfo JSON string of the first paired
        // VIN.
        assertTrue((Backend.pairedVins(email).first()["contextInfo"] as String).contains("\"name\":\"Harvester\",\"color\":2"))

        // delete while connected: disconnected, and gone from the backend, Room and the bonds
        tapOnSheet(R.id.connect)
        waitFor { loader2().isCurrentConnected }
        tapOnSheet(R.id.delete)
        // The confirmation is a DialogFragment tagged VEHICLE_CONFIRM_DELETION in the list's child
        // fragment manager.
        val confirm = { list().childFragmentManager.findFragmentByTag("VEHICLE_CONFIRM_DELETION") as DialogFragment? }
        waitFor { confirm()?.dialog != null }
        (confirm()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { stored().map { it.vin } == listOf("VINPAIRABLE000003") }
        assertEquals(listOf("VINPAIRABLE000003"), Backend.pairedVins(email).map { it["VIN"] })
        assertEquals(null, MpmNetwork.connectedDevice)
        // Only the remaining vehicle's unit is still bonded.
        waitFor { BluetoothAdapter.getDefaultAdapter().bondedDevices.map { it.address } == listOf("0A:1B:2C:3D:4E:03") }
    }
}
