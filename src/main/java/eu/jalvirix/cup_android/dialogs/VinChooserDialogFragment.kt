/*
 * Shows a dialog where the user either keeps the equipment already held by the shared
 * WizardViewModel or types a 17-character VIN, then starts pairing for the chosen one.
 * onCreateDialog inflates the layout into mView first; the lazily found views all search mView, so
 * none of them may be read before that. The Use button is re-enabled only by the text watcher or
 * the focus listener, and only when the field holds exactly 17 characters, while Cancel clears the
 * view model's equipment.
 */
package eu.jalvirix.cup_android.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.view_model.WizardViewModel
import timber.log.Timber

class VinChooserDialogFragment : DialogFragment() {
    private lateinit var mView: View
    private lateinit var originalColor: ColorStateList
    private var warningText: TextView? = null

    private val vins = ArrayList<String>()

    private val accentColor by lazy {
        ContextCompat.getColor(
                CupApp.instance.context,
                R.color.colorAccent
        )
    }

    private val useButton by lazy { mView.findViewById<Button>(ViewIds.use) }
    private val newVinEditText by lazy { mView.findViewById<EditText>(ViewIds.new_vin) }
    private val loadingView by lazy { mView.findViewById<View>(R.id.loading) }

    /**
     * Scoped to the host activity, so this dialog reads and writes the same WizardViewModel
     * instance as the activity does; activity!! throws if the fragment is detached when this is
     * first read.
     */
    private val wizardViewModel: WizardViewModel by lazy {
        ViewModelProvider(
                activity!!
        ).get(WizardViewModel::class.java)
    }

    companion object {
        fun create(): VinChooserDialogFragment {
            return VinChooserDialogFragment()
        }
    }

    /**
     * Puts the saved colour back on the flagged text view and drops the reference, so a repeated
     * call does nothing.
     */
    private fun restoreTextColor() {
        warningText?.setTextColor(originalColor)
        warningText = null

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = this.context ?: CupApp.instance.context
        val builder = AlertDialog.Builder(context)
        // The layout is inflated with a null parent, which is what the InflateParams suppression
        // covers; the AlertDialog supplies the container through setView.
        val inflater = activity?.layoutInflater ?: throw NullPointerException("Activity must be not null")
        mView = inflater.inflate(R.layout.vin_chooser_dialog_fragment, null)

        useButton.setOnClickListener {
            dismiss()
            // An empty or whitespace-only field means the user keeps the equipment already stored
            // in the view model; otherwise the typed text becomes a new VinEquipment.
            if (newVinEditText.text.isNullOrBlank()) {
                val vehicle = wizardViewModel.getEquipment()
                if (vehicle != null) {
                    wizardViewModel.startPairingFor(vehicle)
                } else {
                    Timber.e("vehicleToConnectWith was NULL")
                }

            } else {
                val newVin: String = newVinEditText.text.toString()
                wizardViewModel.startPairingFor(WizardViewModel.Equipment.VinEquipment(newVin))
            }
        }
        mView.findViewById<Button>(ViewIds.cancel).setOnClickListener {
            wizardViewModel.setEquipment(null)
            dismiss()
        }

        newVinEditText.setOnFocusChangeListener { _, hasFocus ->
            newVinEditText.isCursorVisible = hasFocus

            if (hasFocus) {
                restoreTextColor()
                updateUseButton(newVinEditText.editableText)
            }
        }
        // The filter caps input at 17 characters, so in practice isInvalidVin rejects only shorter
        // text; for example, 16 characters leave Use disabled and 17 enable it.
        newVinEditText.filters = arrayOf(InputFilter.LengthFilter(17))
        newVinEditText.addTextChangedListener(
                object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun afterTextChanged(s: Editable) {
                        updateUseButton(s)
                    }
                }
        )
        builder.setView(mView)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Runs after onCreateDialog, so Use starts disabled each time the dialog starts, even if
        // the field already holds 17 characters, until the next edit or focus gain.
        useButton.isEnabled = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun isInvalidVin(newText: Editable?): Boolean {
        // Null, empty or any length other than 17 counts as invalid; the characters themselves are
        // not checked.
        val isNotValid = newText.isNullOrEmpty() || (newText.length != 17)
        Timber.d("isNotValid: " + isNotValid)
        return isNotValid
    }

    private fun updateUseButton(newText: Editable?) {
        useButton.isEnabled = !isInvalidVin(newText)
    }
}
