package eu.jalvirix.cup_android.repository

import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.api.Resource
import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.models.api.user.ForgotPasswordRequestData
import eu.jalvirix.cup_android.models.api.user.Gdpr
import eu.jalvirix.cup_android.models.api.user.PolicyChoice
import eu.jalvirix.cup_android.models.api.user.PutChangePasswordRequest
import eu.jalvirix.cup_android.models.api.user.PutUserInfoRequest
import eu.jalvirix.cup_android.models.api.user.RegisterUserRequestData
import eu.jalvirix.cup_android.models.api.user.UserInfoError
import eu.jalvirix.cup_android.models.api.user.UserInfoPartial
import eu.jalvirix.cup_android.models.api.user.UserInfoResponse
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    private val gdpr = Gdpr("1.0", "cup", "cup-android", listOf(PolicyChoice(1, true), PolicyChoice(2, false)))

    /** Records which hooks a request called. */
    private class Recorder(private val handled: Int? = null) : ApiClient.NetworkCallback {
        val calls = mutableListOf<String>()
        override fun onOffline(code: Int?) { calls += "offline" }
        override fun handleCode(code: Int) = code == handled
        override fun onCode(code: Int) { calls += "code $code" }
    }

    @Before
    fun setUp() = startStandIns()

    @Test
    fun profileLoadsAndAnUpdateIsSaved() {
        signIn("tech@example.com")
        val (user, code) = await { UserRepository.getUserInfo() }!!
        assertEquals(200, code)
        assertEquals("Anna", (user as UserInfoResponse).name)

        val update = PutUserInfoRequest("Ada", user.surname, user.company, "IT", "LOM", "+3902555", user.role, user.gdpr)
        assertTrue(await { UserRepository.updateUserInfo(update) } is Resource.Success)
        assertEquals("Ada", Backend.user("tech@example.com")!!.profile["name"])
        assertEquals("Ada", (await { UserRepository.getUserInfo() }!!.first as UserInfoResponse).name)
    }

    @Test
    fun partialAndUnknownAccountsGiveTheirStatus() {
        signIn("partial@example.com")
        val (partial, code) = await { UserRepository.getUserInfo() }!!
        assertEquals(206, code)
        assertEquals("Marco", (partial as UserInfoPartial).name)

        signIn("nobody@example.com")
        val (error, errorCode) = await { UserRepository.getUserInfo() }!!
        assertEquals(409, errorCode)
        assertEquals("nobody@example.com", (error as UserInfoError).content)
    }

    @Test
    fun registrationCreatesTheUserOnceAndCompletionUpdatesIt() {
        val request = RegisterUserRequestData("Ada", "Lovelace", "ada@example.com", null, "DE", null,
            "role_other", "+4930123456", "Pass-word1", "Pass-word1", gdpr)
        val recorder = Recorder(handled = 409)
        assertEquals(200, await { UserRepository.registerOrUpdateUser("token", request, recorder, true) }!!.code())
        assertEquals("Lovelace", Backend.user("ada@example.com")!!.profile["surname"])
        assertEquals(409, await { UserRepository.registerOrUpdateUser("token", request, recorder, true) }!!.code())
        assertEquals(listOf("code 409"), recorder.calls)

        signIn("partial@example.com")
        val completion = PutUserInfoRequest("Marco", "Bianchi", null, "IT", "LOM", "+390299", "role_customer_operator", gdpr)
        assertEquals(200, await { UserRepository.registerOrUpdateUser(null, completion, null, false) }!!.code())
        assertTrue(Backend.user("partial@example.com")!!.complete)
    }

    @Test
    fun forgotAndChangePassword() {
        val recorder = Recorder(handled = 404)
        assertEquals(200, await { UserRepository.forgotPassword("token", ForgotPasswordRequestData("tech@example.com", "eng"), recorder) }!!.code())
        assertEquals(404, await { UserRepository.forgotPassword("token", ForgotPasswordRequestData("nobody@example.com", "eng"), recorder) }!!.code())
        assertEquals(listOf("code 404"), recorder.calls)

        signIn("tech@example.com")
        assertTrue(await { UserRepository.changePassword(PutChangePasswordRequest("wrong", "New-pass1", "New-pass1")) }!!.code() != 200)
        assertEquals(200, await { UserRepository.changePassword(PutChangePasswordRequest("Tech#pass1", "New-pass1", "New-pass1")) }!!.code())
        assertEquals("New-pass1", Backend.user("tech@example.com")!!.password)
    }

    @Test
    fun referenceListsAndGdprForm() {
        assertTrue(await { UserRepository.getCountries() }!!.any { it.isoCode == "IT" })
        assertTrue(await { UserRepository.getStatesForCountry("IT") }!!.any { it.isoCode == "LOM" })
        assertEquals("IT", UserRepository.statesByCode["LOM"]!!.countryCode)
        assertTrue(await { UserRepository.getLanguages("tech@example.com") }!!.any { it.isoCode == "eng" })
        assertTrue(await { UserRepository.getGdpr() }!!.policies.any { it.required })
    }

    @Test
    fun aNetworkFailureReachesTheCallback() {
        signIn("tech@example.com")
        Backend.unreachable = true
        val recorder = Recorder()
        assertNull(await { UserRepository.getUserInfo(recorder) })
        assertEquals(listOf("offline"), recorder.calls)
    }
}
