/*
 * Drives the registration form in Robolectric against the Backend object. One test opens the form
 * from Welcome's registration button. It fills it and submits it for a new email, then for one the
 * Backend already holds, and finally builds it while the Backend is unreachable. The other test
 * logs in a partial user and an unknown user, and Welcome forwards both to the same form. The
 * private helpers type text, pick the country from its dialog, set the state, role, policies and
 * phone, and press submit once it is enabled. Every step that depends on asynchronous loading
 * waits with waitFor before touching the views.
 */
package eu.jalvirix.cup_android.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.views
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.Backend

/** A4: RegistrationActivity from Welcome: NORMAL (POST user/registeruserrequest), PARTIAL_INFO and EMAIL_ONLY (PUT). */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @Test
    fun aNewEmailIsRegisteredWithTheFormAndATakenOneRefused() {
        startStandIns()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(ViewIds.registration_btn).performClick()
        // The intent Welcome started on the click is kept and used to build every
        // RegistrationActivity below, so each form gets the same extras as the one opened from the
        // registration button.
        val intent = shadowOf(welcome).nextStartedActivity
        // Sets the free-text fields and the country only; the state, role, policies and phone are
        // left to complete().
        fun fillIn(form: FragmentActivity, email: String) {
            type(form, ViewIds.name, "Ada"); type(form, ViewIds.surname, "Lovelace"); type(form, ViewIds.company, "Engines")
            type(form, ViewIds.email, email); type(form, ViewIds.password, "Pass#word1"); type(form, ViewIds.password_repeat, "Pass#word1")
            pickCountry(form, "Italy")
        }
        // Builds a fresh form from the saved intent and fills it in. It checks that emptying the
        // name shows the required-field error and disables submit, then restores the name and
        // submits. The caller waits for the result dialog by its fragment tag.
        fun register(email: String): FragmentActivity {
            val form = Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().get()
            // The policy form loads asynchronously; until it has children complete() would find no
            // checkbox to tick.
            waitFor { form.findViewById<ViewGroup>(ViewIds.registration_gdpr_form).childCount > 0 }
            fillIn(form, email)
            complete(form, phone = "0212345")
            // a required field emptied: its message, and no submit
            type(form, ViewIds.name, "")
            // Setting the text alone re-validates the form: no other action is needed for the
            // button to turn disabled.
            waitFor { !form.findViewById<View>(ViewIds.do_registration).isEnabled }
            assertEquals("This field is required", form.findViewById<TextInputLayout>(ViewIds.name_container).error)
            type(form, ViewIds.name, "Ada")
            submit(form)
            return form
        }

        val form = register("ada@example.com")
        waitFor { form.supportFragmentManager.findFragmentByTag("onRegistrationSuccess") != null }
        // The profile the Backend stored for the new email, compared below with what was typed and
        // picked.
        val profile = Backend.user("ada@example.com")!!.profile
        // complete() saves the second entry of Italy's state wheel, which the field shows by name
        // while the profile stores its code.
        assertEquals("Piedmont", form.findViewById<EditText>(ViewIds.state).text.toString())
        // The phone is the prefix +39 typed in complete() joined with 0212345, giving +390212345;
        // country and state are stored as codes and the role as its key.
        assertEquals(listOf("Ada", "Lovelace", "Engines", "IT", "PIE", "role_dealer_tech", "+390212345"),
            listOf("name", "surname", "company", "country", "state", "roleCase", "phone").map { profile[it] })
        // Two policy entries, ids 1 and 2, both accepted, after complete() clicks the first
        // checkbox and the Accept radio button.
        assertEquals(listOf(mapOf("id" to 1L, "accepted" to true), mapOf("id" to 2L, "accepted" to true)),
            (profile["gdpr"] as Map<*, *>)["gdprPolicies"])
        // The same flow with an email the Backend already has ends in the 409 failure dialog
        // instead of the success one.
        val taken = register("tech@example.com")
        waitFor { taken.supportFragmentManager.findFragmentByTag("onRegistrationFail409") != null }

        // the privacy form fails to load: the rest filled in, the form is never complete
        Backend.unreachable = true
        val noPolicies = Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().get()
        waitFor { !noPolicies.findViewById<View>(ViewIds.loading).isShown }
        Backend.unreachable = false
        fillIn(noPolicies, "ada2@example.com")
        // policies = false skips waiting for the policy form and ticking it, since it never gets
        // any children.
        complete(noPolicies, phone = "0212345", policies = false)
        // Runs the main looper's pending work so the enabled state read below reflects all the
        // typing.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, noPolicies.findViewById<ViewGroup>(ViewIds.registration_gdpr_form).childCount)
        // With every other field set, the missing policy answers alone keep submit disabled.
        assertFalse(noPolicies.findViewById<View>(ViewIds.do_registration).isEnabled)
    }

    @Test
    fun partialAndUnknownAccountsAreCompletedAndGoToMain() {
        startStandIns()
        // The sign-in email comes from this system property; it is set before each login click and
        // cleared at the end of the test.
        fun login(email: String): FragmentActivity {
            System.setProperty("cup.signin.email", email)
            val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
            welcome.findViewById<View>(ViewIds.login_btn).performClick()
            // Each pass taps the REGISTRATION_NEEDED dialog's positive button if that dialog
            // exists, which happens for unknown users only. The wait ends once Welcome has started
            // the next activity.
            waitFor {
                (welcome.supportFragmentManager.findFragmentByTag("REGISTRATION_NEEDED") as? DialogFragment)?.dialog?.let {
                    (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
                shadowOf(welcome).peekNextStartedActivity() != null
            }
            // Built from the intent Welcome started, so the form gets the registration type and
            // any partial data Welcome put in it.
            return Robolectric.buildActivity(RegistrationActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        }
        // nextStartedActivity removes each intent it returns, so every poll looks at a newer one
        // until MainActivity's appears.
        fun reachesMain(form: Activity) = waitFor {
            shadowOf(form).nextStartedActivity?.component?.className == MainActivity::class.java.name
        }

        val partial = login("partial@example.com")
        // Waiting for the state field shows the partial data has been applied before the prefilled
        // name is read.
        waitFor { partial.findViewById<View>(ViewIds.state_container).visibility == View.VISIBLE }
        assertEquals("Marco", partial.findViewById<EditText>(ViewIds.name).text.toString())
        complete(partial, phone = "0299887")
        // a prefix pasted after other characters keeps what follows its '+'; a fifth character is cut, in what is sent too
        type(partial, ViewIds.prefix, "00+39")
        assertEquals("+39", partial.findViewById<EditText>(ViewIds.prefix).text.toString())
        type(partial, ViewIds.prefix, "+3902")
        submit(partial)
        reachesMain(partial)
        // After submit the Backend marks the partial account complete.
        assertTrue(Backend.user("partial@example.com")!!.complete)
        assertEquals("+3900299887", Backend.user("partial@example.com")!!.profile["phone"])

        val unknown = login("new@example.com")
        type(unknown, ViewIds.name, "Nina"); type(unknown, ViewIds.surname, "Weber")
        // An unknown user's name and surname are typed by hand; Germany has no states, hence
        // hasStates = false below.
        pickCountry(unknown, "Germany")
        complete(unknown, phone = "3012345", hasStates = false, customRole = "Fleet manager")
        submit(unknown)
        reachesMain(unknown)
        // state stays null because no state was picked, and roleCase holds the text typed after
        // choosing the last role.
        assertEquals(listOf("Nina", "DE", null, "Fleet manager"),
            listOf("name", "country", "state", "roleCase").map { Backend.user("new@example.com")!!.profile[it] })
        System.clearProperty("cup.signin.email")
    }

    /**
     * setText runs the field's input filters and text watchers as typing would, which is what
     * drives validation and the prefix cut.
     */
    private fun type(form: Activity, id: Int, text: String) = form.findViewById<EditText>(id).setText(text)

    /** The country picker's list (an AlertDialog of names): the user taps [name]. */
    private fun pickCountry(form: Activity, name: String) {
        form.findViewById<View>(ViewIds.country).performClick()
        // The country list is the latest AlertDialog, and the item is clicked by the name's index
        // in it.
        val countries = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        countries.clickOnItem(countries.items.indexOf(name))
    }

    /**
     * Picks the second state where the country has states, the role "dealer technician" (or the last, with [customRole]
     * typed as the last field), accepts the policies (with [policies]) and types the phone.
     */
    private fun complete(form: FragmentActivity, phone: String, hasStates: Boolean = true, customRole: String? = null, policies: Boolean = true) {
        if (policies) waitFor { form.findViewById<ViewGroup>(ViewIds.registration_gdpr_form).childCount > 0 }
        type(form, ViewIds.prefix, "+39"); type(form, ViewIds.phone, phone)
        if (hasStates) {
            waitFor { form.findViewById<View>(ViewIds.state_container).visibility == View.VISIBLE }
            val states = picker(form, ViewIds.state, "TAG.StatesPickerDialogFragment")
            val wheel = states.findViewById<NumberPicker>(ViewIds.states_picker)
            // Each scroll moves the wheel a little. Scrolling stops as soon as the value is no
            // longer 0, with at most 12 tries, before the state is saved.
            repeat(12) { if (wheel.value == 0) wheel.scrollBy(0, -10) }   // the user turns the wheel one step
            states.findViewById<View>(ViewIds.save_button).performClick()
        }
        picker(form, ViewIds.role, "TAG.RolesPickerDialogFragment").apply {
            // Index 3 is the role stored as role_dealer_tech. Index 7 is the last role, whose
            // custom text is typed at the end.
            findViewById<NumberPicker>(ViewIds.roles_picker).value = if (customRole == null) 3 else 7
            findViewById<View>(ViewIds.save_button).performClick()
        }
        if (policies) {
            // views() lists the policy form's views; the first checkbox and the first radio button
            // labelled Accept are clicked.
            val gdpr = views(form.findViewById(ViewIds.registration_gdpr_form))
            gdpr.first { it is CheckBox }.performClick()
            gdpr.first { it is RadioButton && it.text == "Accept" }.performClick()
        }
        customRole?.let { type(form, ViewIds.custom_role, it) }
    }

    /**
     * Opens a picker by tapping its field and returns the root view of the fragment with [tag]
     * once it has one.
     */
    private fun picker(form: FragmentActivity, field: Int, tag: String): View {
        form.findViewById<View>(field).performClick()
        waitFor { form.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return form.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    private fun submit(form: Activity) {
        // The button is enabled only when the form is valid, so waiting for it also confirms the
        // form was accepted as complete.
        waitFor { form.findViewById<View>(ViewIds.do_registration).isEnabled }
        form.findViewById<View>(ViewIds.do_registration).performClick()
    }
}
