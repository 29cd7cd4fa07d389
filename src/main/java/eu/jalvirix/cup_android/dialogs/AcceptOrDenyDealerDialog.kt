/*
 * Shows a confirmation dialog that names a dealer and offers accept and deny buttons, then reports
 * the choice to the parent fragment. newInstance stores the name in the arguments, onCreate reads
 * it back, and onCreateDialog formats it into the body text. The listener is captured in onAttach,
 * so the dialog must be shown from a fragment that implements NoticeDialogListener; attaching
 * under anything else throws.
 */
package eu.jalvirix.cup_android.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.ViewIds

class AcceptOrDenyDealerDialog : DialogFragment() {
    interface NoticeDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
    }

    private var listener: NoticeDialogListener? = null
    private var dialogView: View? = null
    private lateinit var dealerName: String

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only the parent fragment is checked, not the hosting activity, so showing this dialog
        // through the activity's fragment manager ends in the exception below.
        if (parentFragment is NoticeDialogListener) {
            listener = parentFragment as NoticeDialogListener
        } else {
            throw RuntimeException("${requireContext()} must implement NoticeDialogListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing or null name becomes "--".
            dealerName = it.getString(ARG_DEALER_NAME) ?: "--"
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: CupApp.instance.context
        val builder = AlertDialog.Builder(context)
        val inflater = activity?.layoutInflater
        dialogView = inflater?.inflate(R.layout.ras_accept_or_deny_dealer_dialog, null)

        dialogView?.let { view ->
            val dealerInfo:TextView = view.findViewById(ViewIds.dealer_info)
            // The dealer name is passed as the format argument of the body string.
            dealerInfo.text = context.getString(R.string.ras_accept_or_deny_dealer_dialog_body, dealerName)
        }

        // Each button only forwards to the listener; the AlertDialog closes itself after either
        // click.
        builder.setView(dialogView)
            .setPositiveButton(R.string.accept) { _, _ ->
                listener?.onDialogPositiveClick(this@AcceptOrDenyDealerDialog)
            }
            .setNegativeButton(R.string.deny) { _, _ ->
                listener?.onDialogNegativeClick(this@AcceptOrDenyDealerDialog)
            }
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val ARG_DEALER_NAME = "AcceptOrDenyDealerDialog.ARG_DEALER_NAME"
        fun newInstance(name: String): AcceptOrDenyDealerDialog {
            return AcceptOrDenyDealerDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_DEALER_NAME, name)
                }
            }
        }
    }
}
