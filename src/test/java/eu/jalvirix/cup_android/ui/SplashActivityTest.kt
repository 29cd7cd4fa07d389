/*
 * Builds SplashActivity with different stored sessions and checks which screen it opens next.
 * startStandIns runs before each test, and the sign-in email property is cleared after it.
 * nextScreen builds the splash, polls until it has started an activity and returns that intent.
 */
package eu.jalvirix.cup_android.ui

import android.content.Intent
import eu.jalvirix.cup_android.session.UserSession
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/** A1: the launcher signs a stored user in silently and opens Main, else Welcome. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun setUp() = startStandIns()

    @After
    fun tearDown() {
        System.clearProperty("cup.signin.email")
    }

    private fun nextScreen(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured in the same call
        // that finds it.
        waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun noStoredUserGoesToWelcome() {
        assertEquals(WelcomeActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun storedKnownUserIsSignedInSilentlyAndGoesToMain() {
        signIn("tech@example.com")
        UserSession.cachedAccessToken = null // only the refreshed token gets the user in
        assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
        // Exactly one entry, the silent login, is logged under the Analytics tag.
        assertEquals(listOf("Login: silent"), ShadowLog.getLogsForTag("Analytics").map { it.msg })
    }

    @Test
    fun storedUserTheBackendDoesNotKnowGoesToWelcome() {
        // The sign-in then reports this email, for which the Backend has no user.
        System.setProperty("cup.signin.email", "nobody@example.com")
        signIn("nobody@example.com")
        assertEquals(WelcomeActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun rootedDeviceForgetsTheStoredUserAndGoesToWelcome() {
        // A build tag of test-keys marks the device as rooted; the stored user id must then be
        // gone.
        ShadowBuild.setTags("test-keys")
        signIn("tech@example.com")
        assertEquals(WelcomeActivity::class.java.name, nextScreen().component!!.className)
        assertNull(UserSession.storedUserId)
    }
}
