/*
 * Shows the start-session button for the flow, two levels below the fragment whose store holds
 * RasViewModel. While busyLiveData is true, the button is disabled and the loading view is shown.
 * A click resets the failure reason and hands the start to the parent fragment through
 * StartProgress. Attaching under a parent that does not implement StartProgress throws.
 */
package eu.jalvirix.cup_android.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.codes.FailureReason
import eu.jalvirix.cup_android.privacy.show
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.RasViewModel

/**
 * A simple [Fragment] subclass.
 */
class RasStartProgressionFragment : BaseFragment() {

    /**
     * The grandparent is the store RasSessionFragment resolves through its own parent, so both get
     * the same RasViewModel.
     */
    private val viewModel: RasViewModel by lazy {
        ViewModelProvider(this.requireParentFragment().requireParentFragment())
            .get(RasViewModel::class.java)
    }

    private var startProgress: StartProgress? = null

    private lateinit var rootView: View

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check is made on the parent fragment, not on the context named in the message.
        if (parentFragment is StartProgress) {
            startProgress = parentFragment as StartProgress
        } else {
            throw RuntimeException("$context must implement StartProgress")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null busy value disables the button (null == false is false) and hides the loading
        // view (null == true is false).
        viewModel.busyLiveData.observe(this, Observer {
            rootView.findViewById<CupButton>(ViewIds.start_session)
                .apply {
                    isEnabled = it == false
                }
            rootView.findViewById<View>(ViewIds.loading).findViewById<View>(R.id.loading)
                .show(it == true)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_ras_start_progression, container, false)
        rootView.findViewById<CupButton>(ViewIds.start_session).setOnClickListener {
            // Reset status reason
            viewModel.setStatusReasonValue(FailureReason.NOT_APPLICABLE)
            startProgress?.onStartRequested()
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface StartProgress {
        fun onStartRequested()
    }

    companion object Factory {
        fun create() = RasStartProgressionFragment()
    }
}
