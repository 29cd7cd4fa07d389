/*
 * Shows a running Chronometer for the active session and lets the user abort the session after
 * confirming. The start time comes from a RasViewModel owned by the grandparent fragment and is
 * observed from onCreate. Confirming the cancel dialog calls the parent through SessionActive,
 * which onAttach requires the parent to implement.
 */
package eu.jalvirix.cup_android.ui

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.RasViewModel

class RasSessionActiveFragment : BaseFragment() {

    private var listener: SessionActive? = null
    /**
     * This is first read in onCreate. requireParentFragment throws unless a parent and a
     * grandparent fragment both exist, and every fragment that uses the same owner gets the same
     * RasViewModel.
     */
    private val viewModel: RasViewModel by lazy {
        ViewModelProvider(requireParentFragment().requireParentFragment()).get(RasViewModel::class.java)
    }

    private lateinit var mView : View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveData delivers only once the fragment is started, which is after onCreateView, so
        // mView is set before the observer reads it.
        observeViewModel()
    }

    /**
     * Chronometer counts from base on the elapsedRealtime clock, so a non-null startTime has to
     * come from that clock to show the right duration.
     */
    private val sessionTimerObserver = Observer<Long?> { startTime ->
        (mView.findViewById<Chronometer>(ViewIds.start_desc)).apply {
            // A null start time makes the chronometer count from now (its base is elapsed realtime).
            base = startTime ?: SystemClock.elapsedRealtime()
            start()
        }
    }

    private fun observeViewModel() {
        viewModel.sessionStartTimeLiveData.observe(this, sessionTimerObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mView = inflater.inflate(R.layout.fragment_ras_session_active, container, false)
        mView.findViewById<CupButton>(ViewIds.cancel_session).setOnClickListener {
            // Disabled so repeated taps cannot open a second dialog, and either dialog button
            // enables it again. Without a parent fragment the dialog is not shown.
            it.isEnabled = false

            GeneralDialog.newInstance(
                    R.string.ras_abort_session,
                    R.string.ras_abort_session_dialog_body,
                    R.string.confirm,
                    R.string.cancel)
                .also { generalDialog ->
                    parentFragment?.childFragmentManager?.let {
                        generalDialog.show(it, "GENERAL_DIALOG")
                    }
                    generalDialog.isCancelable = false
                }.onPositive {
                    listener?.onSessionAborted()
                    mView.findViewById<CupButton>(ViewIds.cancel_session).isEnabled = true
                }.onNegative {
                    mView.findViewById<CupButton>(ViewIds.cancel_session).isEnabled = true
                }
        }

        return mView;
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the parent does not implement SessionActive, attaching throws.
        listener = if (getParentFragment() is SessionActive) parentFragment as SessionActive
        else throw RuntimeException("$context must implement SessionActive")
    }

    /**
     * Interface for the Stop Session Call.
     */
    interface SessionActive {
        fun onSessionAborted()
    }

    companion object {
        fun newInstance() =  RasSessionActiveFragment()
    }
}
