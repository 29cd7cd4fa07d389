/*
 * A single walk through Main's drawer. It checks each destination's nav id and toolbar title, that
 * the home button follows the gateway connection, that About, privacy and terms start activities
 * with the right class or URL, and that logout clears UserSession and starts Welcome. The local
 * helpers share the activity and its NavController. pick opens the drawer and fires a menu item,
 * and opened takes the next started intent, so each pick that starts an activity is followed by
 * exactly one opened call to keep the intents paired.
 */
package eu.jalvirix.cup_android.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import com.cnhi.sitemanager.R
import com.google.android.material.navigation.NavigationView
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.privacy.PrivacyUrls
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.repository.VehicleRepository
import eu.jalvirix.cup_android.session.UserSession
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.gateway.GatewayDevice

/** A5: the main screen, its drawer and the logout. One test: the screens use Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun drawerReachesEachScreenAndLogoutEndsTheSession() {
        startStandIns()
        signIn("tech@example.com")
        await { UserRepository.getUserInfo() } // as the login did before Main opened
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = Navigation.findNavController(main, ViewIds.nav_host_fragment)
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        // toString is applied to a text that may be null, so while the button is missing the
        // result is the string null and the waits keep polling.
        fun button() = main.findViewById<View>(R.id.magic_btn)?.findViewById<TextView>(R.id.cup_button_text)?.text.toString()
        fun pick(item: Int) {
            main.findViewById<View>(ViewIds.menu_btn).performClick()
            main.findViewById<NavigationView>(ViewIds.nav_view).menu.performIdentifierAction(item, 0)
        }
        // A destination counts as shown only once the NavController's current id and the toolbar
        // title agree.
        fun shows(destination: Int, title: Int) = waitFor { nav.currentDestination?.id == destination && text(ViewIds.title) == main.getString(title) }
        fun opened(): Intent = shadowOf(main).nextStartedActivity

        waitFor { text(ViewIds.logged_user).contains("tech@example.com") }
        // Before any connection event the home button must show the no-connection text, compared
        // without regard to case.
        waitFor { button().equals(main.getString(R.string.no_connection), ignoreCase = true) }

        pick(ViewIds.nav_vehicles_list)
        shows(ViewIds.vehiclesFragment, R.string.connection_title)
        pick(ViewIds.nav_account)
        shows(ViewIds.accountFragment, R.string.menu_account)
        // The connection event for the gateway's MAC goes straight to VehicleRepository while the
        // account screen is shown. After returning home, the button must then name the vehicle,
        // Loader 2.
        VehicleRepository.onConnectionEvent(GatewayDevice.MAC, isConnected = true)
        pick(ViewIds.nav_home)
        shows(ViewIds.mainFragment, R.string.app_name)
        waitFor { button().equals("Loader 2", ignoreCase = true) }

        pick(ViewIds.nav_about)
        assertEquals(AboutActivity::class.java.name, opened().component!!.className)
        pick(ViewIds.nav_privacy)
        assertEquals(PrivacyUrls.privacyNoticeUrl(), opened().getBundleExtra("ACTIVITY_PARAMS")!!.getString(PrivacyNoteOrTcActivity.ARG_URL))
        pick(ViewIds.nav_tc)
        assertEquals(PrivacyUrls.termsUrl(), opened().getBundleExtra("ACTIVITY_PARAMS")!!.getString(PrivacyNoteOrTcActivity.ARG_URL))

        // Logout must start Welcome with CAME_FROM_LOGOUT set in ACTIVITY_PARAMS, and null both
        // session fields that signIn had written.
        pick(ViewIds.nav_logout)
        val welcome = opened()
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        assertTrue(welcome.getBundleExtra("ACTIVITY_PARAMS")!!.getBoolean("CAME_FROM_LOGOUT"))
        assertNull(UserSession.storedUserId)
        assertNull(UserSession.cachedAccessToken)
    }
}
