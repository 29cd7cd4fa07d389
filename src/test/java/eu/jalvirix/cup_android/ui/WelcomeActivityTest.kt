/*
 * Exercises WelcomeActivity's login button and checks where each outcome leads: Main, Registration
 * with a type and parameters, or an error dialog. The outcome is set through system properties and
 * the Backend's state. login builds the activity, sets the email property and clicks. next polls
 * for the started intent, and shownDialog polls for the latest showing dialog. Both properties are
 * cleared after each test so they do not carry over.
 */
package eu.jalvirix.cup_android.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import standin.backend.Backend

/** A2: login on Welcome, and what each answer of the backend or the sign-in leads to. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Before
    fun setUp() = startStandIns()

    @After
    fun tearDown() {
        System.clearProperty("cup.signin.email")
        System.clearProperty("cup.signin.fail")
    }

    private fun welcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    /** Logs [email] in from Welcome; returns the activity. */
    private fun login(email: String) = welcome().also {
        System.setProperty("cup.signin.email", email)
        it.findViewById<View>(ViewIds.login_btn).performClick()
    }

    private fun next(activity: WelcomeActivity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes what it returns, so the intent is kept from the same call
        // that found it.
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun shownDialog(): AlertDialog {
        // Waits until the dialog is actually showing, not just created; the cast expects an
        // AlertDialog.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Registration parameters travel in one bundle under ACTIVITY_PARAMS; the !! fails the test if
     * it is absent.
     */
    private fun params(intent: Intent) = intent.getBundleExtra("ACTIVITY_PARAMS")!!

    @Test
    fun completeUserGoesToMain() {
        assertEquals(MainActivity::class.java.name, next(login("tech@example.com")).component!!.className)
    }

    @Test
    fun partialUserGoesToRegistrationWithItsInfo() {
        val intent = next(login("partial@example.com"))
        assertEquals(RegistrationActivity::class.java.name, intent.component!!.className)
        // A partial user is sent with type PARTIAL_INFO and its JSON, which includes the email.
        assertEquals(RegistrationActivity.RegistrationType.PARTIAL_INFO, params(intent).getSerializable("REGISTRATION_TYPE"))
        assertTrue(params(intent).getString("PARTIAL_JSON")!!.contains("partial@example.com"))
    }

    @Test
    fun unregisteredUserIsAskedToRegisterWithTheirEmail() {
        val activity = login("nobody@example.com")
        val dialog = shownDialog()
        assertEquals(activity.getString(R.string.registration_needed_desc), dialog.findViewById<TextView>(ViewIds.body)!!.text)
        // Confirming the dialog opens Registration with type EMAIL_ONLY and the email that was
        // signed in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val intent = next(activity)
        assertEquals(RegistrationActivity::class.java.name, intent.component!!.className)
        assertEquals(RegistrationActivity.RegistrationType.EMAIL_ONLY, params(intent).getSerializable("REGISTRATION_TYPE"))
        assertEquals("nobody@example.com", params(intent).getString("EMAIL"))
    }

    @Test
    fun failedSignInShowsTheErrorWithoutATitleImage() {
        // The sign-in itself fails: the dialog shows the AUTH_FAILED code in its message, and
        // Welcome starts no screen.
        System.setProperty("cup.signin.fail", "true")
        val activity = login("tech@example.com")
        val dialog = shownDialog()
        assertEquals(activity.getString(R.string.error_login_popup_desc, "AUTH_FAILED"), dialog.findViewById<TextView>(ViewIds.body)!!.text)
        assertEquals(View.GONE, dialog.findViewById<View>(ViewIds.title_image)!!.visibility)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aFailedUserInfoRequestLetsTheUserTryAgain() {
        // The user info request cannot reach the Backend. After the error dialog, the login button
        // must become enabled again so the user can retry.
        Backend.unreachable = true
        val activity = login("tech@example.com")
        shownDialog()
        waitFor { activity.findViewById<View>(ViewIds.login_btn).isEnabled }
    }

    @Test
    fun rootedDeviceHidesSignInAndSaysWhy() {
        // A tag list that contains test-keys among other tags still marks the device as rooted.
        // All three sign-in entries are hidden and the label says why.
        ShadowBuild.setTags("release-keys,test-keys")
        val activity = welcome()
        waitFor { activity.findViewById<View>(ViewIds.login_btn).visibility == View.GONE }
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.registration_btn).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.forgot_password).visibility)
        assertEquals(activity.getString(R.string.welcome_root_label), activity.findViewById<TextView>(ViewIds.welcome_label).text)
    }
}
