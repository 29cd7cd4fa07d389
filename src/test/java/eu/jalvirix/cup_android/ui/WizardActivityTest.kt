/*
 * Walks the pairing wizard from its first page to a live connection for a typed VIN, with
 * Bluetooth and location both off at the start. Each request the wizard starts for a result is
 * answered by switching the shadowed service on and delivering RESULT_OK. idleUntil waits for each
 * page or request in turn. The end is checked in three places: on the Backend (the added VIN), on
 * GatewayDevice's unit for that VIN (bonded) and in MpmNetwork (connected to that unit).
 */
package eu.jalvirix.cup_android.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.chooseVin
import eu.jalvirix.cup_android.idleUntil
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.onPage
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend
import standin.gateway.GatewayDevice

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {
    @Test
    fun pairsATypedVinUpToTheConnectionAskingForBluetoothAndLocationOnTheWay() {
        startStandIns()
        signIn("tech@example.com")
        // Adding the vehicle needs the signed-in user's email, which the main screen loads.
        UserRepository.loggedUserLiveData.observeForever { }
        await { UserRepository.getUserInfo() }
        MpmNetwork.connectedDevice
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted up front, so the only location step left is turning location
        // on in the settings.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter())
        bluetooth.setEnabled(false)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(false)

        val wizard = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        // The first page's button leads to page 1, where the VIN is chosen.
        wizard.findViewById<View>(R.id.next_step).performClick()
        idleUntil { wizard.onPage(1) }
        wizard.chooseVin("VINPAIRABLE000001")

        // The server's operation completes, the vehicle is added, and page 4 finds Bluetooth off.
        idleUntil { shadowOf(wizard).peekNextStartedActivityForResult() != null }
        // Page 4 comes only after the add has succeeded; the user now has three paired VINs, the
        // new one among them.
        assertTrue(wizard.onPage(4))
        assertEquals(listOf("VINPAIRABLE000001", "VINPAIRABLE000002", "VINPAIRABLE000003"), Backend.pairedVins("tech@example.com").map { it["VIN"] as String }.sorted())
        val enable = shadowOf(wizard).nextStartedActivityForResult
        // With Bluetooth off the wizard asks to enable it with request code 61.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 61, enable.intent.action to enable.requestCode)
        bluetooth.setEnabled(true)
        shadowOf(wizard).receiveResult(enable.intent, Activity.RESULT_OK, null)
        // With the permission granted, the location settings are asked for next.
        idleUntil { shadowOf(wizard).peekNextStartedActivityForResult() != null }
        val settings = shadowOf(wizard).nextStartedActivityForResult
        // Next comes the location settings screen with request code 2019.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS to 2019, settings.intent.action to settings.requestCode)
        location.setLocationEnabled(true)
        shadowOf(wizard).receiveResult(settings.intent, Activity.RESULT_OK, null)

        idleUntil { wizard.onPage(5) }
        // the vehicle's own unit, not the unit of a vehicle paired before
        val unit = GatewayDevice.units.single { it.vin == "VINPAIRABLE000001" }
        assertEquals(BluetoothDevice.BOND_BONDED, unit.device.bondState)
        // The connected address is that unit's MAC, so the connection went to the new vehicle.
        assertEquals(unit.mac, MpmNetwork.connectedDevice?.address)
        wizard.findViewById<View>(R.id.next_step).performClick()
        // On the last page the next button finishes the wizard.
        assertTrue(wizard.isFinishing)
    }
}
