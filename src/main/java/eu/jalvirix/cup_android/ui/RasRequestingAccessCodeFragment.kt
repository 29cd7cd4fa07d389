/*
 * Shows a waiting screen whose description depends on one boolean argument. newInstance stores the
 * flag in the arguments Bundle and onCreate reads it back. onCreateView then shows the
 * condition-check text when the flag is true and the code-request text otherwise.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.getStringOrDefault

class RasRequestingAccessCodeFragment : BaseFragment() {

    private lateinit var mView: View
    private var checkingInitialConditions : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // This runs in onCreate, before onCreateView, so the flag is set by the time the text
            // is chosen. A missing key reads as false.
            checkingInitialConditions = it.getBoolean(ARG_CHECKING_INITIAL_CONDITIONS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_ras_requesting_access_code, container, false)

        mView.findViewById<AppCompatTextView>(ViewIds.start_desc).apply {
            // Without a context the ?. call yields null, and the text view is left empty.
            text = this@RasRequestingAccessCodeFragment.context?.getStringOrDefault(
                if(checkingInitialConditions) R.string.ras_check_condition_desc
                else R.string.ras_request_code_desc
            )
        }

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        /**
         * newInstance writes and onCreate reads this same key.
         */
        private const val ARG_CHECKING_INITIAL_CONDITIONS = "CodeGeneratedFragment.ARG_CHECKING_INITIAL_CONDITIONS"
        /**
         * @param checkingInitialConditions whether the initial conditions are being checked;
         * selects the description text that is shown.
         */
        fun newInstance(checkingInitialConditions: Boolean) =
            RasRequestingAccessCodeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_CHECKING_INITIAL_CONDITIONS, checkingInitialConditions)
                }
            }
    }
}
