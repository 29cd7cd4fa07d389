/*
 * Shows a ResponseError, passed through the arguments as its enum ordinal. onCreateView picks the
 * connection-error layout for CONNECTION_ERROR and the generic layout for every other value, then
 * fills the description and wires a pairing button if the layout has one. That button goes to
 * vehiclesFragment when Bluetooth is on, or else asks to enable it, and onActivityResult then
 * navigates if the user agreed.
 */
package eu.jalvirix.cup_android.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.Navigation
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.response.model.ResponseError
import eu.jalvirix.cup_android.ui.widgets.CupButton

/**
 * Fragment showing the description of a [ResponseError].
 */
class ErrorFragment : BaseFragment() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an accepted enable request navigates; a refusal or any other request code leaves
        // the screen as it is.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // The view may already be gone when the result arrives, so navigation is skipped then.
            view?.let { v -> Navigation.findNavController(v).navigate(R.id.vehiclesFragment) }
        }
    }

    private lateinit var mError: ResponseError

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Stored by ordinal, so the stored int depends on the order of ResponseError; for
            // example create(null) stores NONE.ordinal, which maps back to NONE here.
            mError = ResponseError.values()[it.getInt(ARG_ERROR)]
        }

    }

    /**
     * With Bluetooth already on it navigates at once; otherwise it asks with REQUEST_ENABLE_BT,
     * and onActivityResult checks that code to finish the navigation.
     */
    private val pairingClick = View.OnClickListener { view ->
        view?.let {
            if (BluetoothManager.isEnabled)
                view.let { v -> Navigation.findNavController(v).navigate(R.id.vehiclesFragment) }
            else
                BluetoothManager.requestEnable(activity, REQUEST_ENABLE_BT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            if (mError == ResponseError.CONNECTION_ERROR)
                R.layout.fragment_ras_connection_error
            else
                R.layout.fragment_ras_generic_error,
            container,
            false
        )

        // Nullable because a layout may lack error_desc, in which case no text is set.
        val desc = view.findViewById<AppCompatTextView>(R.id.error_desc)
        if (desc != null)
            // The when is used as an expression over the enum, so it must cover every
            // ResponseError value; NONE shows a literal "???", and the value is null if the
            // fragment has no context.
            when (mError) {
                ResponseError.NONE -> {
                    "???"
                }
                ResponseError.GENERAL_ERROR -> {
                    context?.getString(R.string.ras_general_error)
                }
                ResponseError.CONNECTION_ERROR -> {
                    context?.getString(R.string.ras_vehicle_not_connected)
                }
                ResponseError.SOCKET_ALREADY_OPEN -> {
                    context?.getString(R.string.ras_general_error)
                }
                ResponseError.PARSING_RESPONSE -> {
                    context?.getString(R.string.ras_general_error)
                }
                ResponseError.RETRYING -> {
                    context?.getString(R.string.ras_general_error)
                }
            }.also { desc.text = it }

        // Only present in layouts that offer pairing help, hence the nullable type.
        val pairingButton: CupButton? = view.findViewById<CupButton>(ViewIds.how_to_pairing)
        pairingButton?.setOnClickListener(pairingClick)
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object ErrorFactory {
        private const val ARG_ERROR = "ras.ErrorFragment.ARG_ERROR"

        // Request code used when asking the user to enable Bluetooth
        private const val REQUEST_ENABLE_BT = 21

        fun create(error: ResponseError?): ErrorFragment {
            return ErrorFragment().apply {
                arguments = Bundle().apply {
                    // A null error is stored as NONE, which shows "???" in the description.
                    putInt(ARG_ERROR, (error ?: ResponseError.NONE).ordinal)
                }
            }
        }
    }
}
