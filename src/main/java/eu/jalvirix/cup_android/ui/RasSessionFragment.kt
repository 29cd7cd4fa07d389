/*
 * Runs the remote-session flow screen: it watches a RasViewModel and, for each ProcessStep from
 * the status LiveData, swaps a matching child fragment into the current_status container or shows
 * the dealer dialog. The loading spinner follows loadingLiveData. sessionInfo reports either fill
 * an inline label (INFO) or queue a warning or critical dialog through the view model. Child
 * fragments and the dealer dialog call back through the implemented interfaces. Each callback sets
 * loading to true and then calls one view model action, whose outcome returns later as a new
 * status. Observers are registered in onCreate with this fragment as owner, but they touch
 * rootView, which is only inflated in onCreateView; LiveData delivers to a started owner, so
 * rootView exists by then.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.auth.AnalyticsTracker.RasRequestCancelReason.CanceledByUser
import eu.jalvirix.cup_android.auth.AnalyticsTracker.RasRequestCancelReason.DealerDenied
import eu.jalvirix.cup_android.auth.AnalyticsTracker.RasSessionEndReason.AbortedByUser
import eu.jalvirix.cup_android.codes.ProcessStep
import eu.jalvirix.cup_android.codes.RasActivity
import eu.jalvirix.cup_android.codes.Severity
import eu.jalvirix.cup_android.dialogs.AcceptOrDenyDealerDialog
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.privacy.getStringOrDefault
import eu.jalvirix.cup_android.privacy.reObserve
import eu.jalvirix.cup_android.privacy.show
import eu.jalvirix.cup_android.response.model.RasReportData
import eu.jalvirix.cup_android.response.model.ResponseError
import eu.jalvirix.cup_android.view_model.RasViewModel

class RasSessionFragment : BaseFragment(),
                           RasStartProgressionFragment.StartProgress,
                           CodeGeneratedFragment.CancelRequest,
                           AcceptOrDenyDealerDialog.NoticeDialogListener,
                           RasSessionActiveFragment.SessionActive {

    /**
     * The store comes from the parent fragment, so this fragment and its children that resolve the
     * same owner share one RasViewModel; there must be a parent fragment, or requireParentFragment
     * throws.
     */
    private val viewModel: RasViewModel by lazy {
        ViewModelProvider(requireParentFragment()).get(RasViewModel::class.java)
    }

    private lateinit var rootView: View

    /**
     * A null value is treated as false, which hides the spinner.
     */
    private val loadingObserver = Observer<Boolean?> {
        rootView.findViewById<View>(ViewIds.loading).show(it ?: false)
    }

    private val statusObserver =
        Observer<Pair<ProcessStep, ResponseError?>?> { statusPair ->
            if (statusPair != null) showStatusFragment(statusPair)
        }

    private val reportObserver =
            Observer<RasReportData?> { reportData ->
                if (reportData != null) {
                // INFO sets the label text, and only RECONNECT_BRIDGE passes extra as a format
                // argument. WARNING and CRITICAL leave the label as it is and queue a closable
                // dialog under the same tag; the two dialogs differ only in title. Any other
                // severity does nothing.
                when (reportData.severity) {
                    Severity.INFO -> {
                        if (reportData.activity == RasActivity.RECONNECT_BRIDGE) {
                            requireView().findViewById<TextView>(ViewIds.report_label).text =
                                context?.getStringOrDefault(RasActivity.getLabelResId(reportData.activity), reportData.extra)
                        } else {
                            requireView().findViewById<TextView>(ViewIds.report_label).text =
                                context?.getStringOrDefault(RasActivity.getLabelResId(reportData.activity))
                        }
                        requireView().findViewById<View>(ViewIds.report_label).show(true)
                    }
                    Severity.WARNING -> {
                        viewModel.enqueueDialog(
                            (GeneralDialog.newInstance(
                                R.string.warning,
                                RasActivity.getLabelResId(reportData.activity),
                                R.string.close,
                                bodyParams = arrayListOf(reportData.extra)).apply {
                                    isCancelable = true
                                } to "RAS_ACTIVITY_REPORT_DIALOG"))
                    }
                    Severity.CRITICAL -> {
                        viewModel.enqueueDialog(
                            (GeneralDialog.newInstance(R.string.critical_alert,
                                RasActivity.getLabelResId(reportData.activity),
                                R.string.close, bodyParams = arrayListOf(reportData.extra)).apply {
                                isCancelable = true
                            } to "RAS_ACTIVITY_REPORT_DIALOG"))
                    }
                    else -> Unit
                }
            } else { // Report == null
                // A null report hides the label.
                requireView()
                    .findViewById<View>(ViewIds.report_label)
                    .show(false)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_ras_session, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeViewModel() {
        (viewModel.statusLiveData).reObserve(this, statusObserver)
        // Unlike the other two streams, sessionInfo is observed with plain observe rather than
        // reObserve.
        viewModel.sessionInfo.observe(this@RasSessionFragment, reportObserver)
        viewModel.loadingLiveData.reObserve(this@RasSessionFragment, loadingObserver)
    }

    private fun showStatusFragment(statusPair: Pair<ProcessStep, ResponseError?>) {
        val status = statusPair.first
        val reason = statusPair.second

        // Loading is cleared for every status except ERROR with RETRYING, so the spinner stays up
        // while a retry is pending.
        if (!(status == ProcessStep.ERROR && reason == ResponseError.RETRYING)) {
            viewModel.loadingLiveData.value = false
        }

        // Any step other than ACCEPT_DEALER dismisses an open dealer dialog, so it does not remain
        // over the next step's fragment.
        if(status != ProcessStep.ACCEPT_DEALER) {
            if(accepts("SessionFragment.AcceptOrDenyDealerDialog")) {
                (childFragmentManager.findFragmentByTag("SessionFragment.AcceptOrDenyDealerDialog") as DialogFragment).dismiss()
            }
        }

        // A null result means nothing is placed in the container.
        val newFragment: Fragment? = when (status) {
            ProcessStep.INIT_RAS_APP, ProcessStep.INIT_RTE -> {
                RasInitRteFragment.newInstance()
            }
            ProcessStep.PROCESS_EXCEPTION, ProcessStep.ERROR -> {
                ErrorFragment.create(reason)
            }
            ProcessStep.START_PROGRESSION -> {
                RasStartProgressionFragment.create()
            }
            ProcessStep.CHECK_INITIAL_CONDITION -> {
                RasRequestingAccessCodeFragment.newInstance(true)
            }
            ProcessStep.REQUESTING_ACCESS_CODE -> {
                RasRequestingAccessCodeFragment.newInstance(false)
            }
            ProcessStep.GENERATED_CODE -> {
                // "--" is shown when no access code is held.
                CodeGeneratedFragment.create(viewModel.accessCode ?: "--")
            }
            ProcessStep.SESSION_ACTIVE -> {
                RasSessionActiveFragment.newInstance()
            }
            ProcessStep.DEALER_DOWN -> {
                RasDealerDownFragment.newInstance()
            }
            ProcessStep.ACCEPT_DEALER -> {
                // If the dialog tag is already present, the result is null, so a repeated
                // ACCEPT_DEALER emission does not open a second dialog.
                if(accepts("SessionFragment.AcceptOrDenyDealerDialog")) {
                    null
                } else {
                    // Cleanup fragments
                    childFragmentManager.fragments.forEach {
                        childFragmentManager.beginTransaction().remove(it).commit()
                    }
                    AcceptOrDenyDealerDialog
                        .newInstance(viewModel.dealerName ?: "--")
                        .apply {
                            // The dialog cannot be cancelled, so the user has to choose accept or
                            // deny.
                            isCancelable = false
                            show(this@RasSessionFragment.childFragmentManager, "SessionFragment.AcceptOrDenyDealerDialog")
                        }
                }
            }
        }
        // Dialogs show themselves, so only plain fragments go into current_status.
        if (newFragment != null && newFragment !is DialogFragment) {
            childFragmentManager.beginTransaction().replace(R.id.current_status, newFragment).commit()
        }
    }

    /**
     * Accepting shows the spinner and asks the view model to accept; the outcome arrives as a
     * later status.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment) {
        viewModel.loadingLiveData.value = true
        viewModel.acceptDealer()
    }

    override fun onDialogNegativeClick(dialog: DialogFragment) {
        // A denial is tracked as DealerDenied before the deny request is sent.
        AnalyticsTracker.trackRasRequestCancel(DealerDenied())
        viewModel.loadingLiveData.value = true
        viewModel.denyDealer()
    }

    /**
     * Cancelling from the generated-code screen and aborting an active session (below) both close
     * the session, but they are tracked under different analytics reasons.
     */
    override fun onCancelRequested() {
        AnalyticsTracker.trackRasRequestCancel(CanceledByUser())
        viewModel.loadingLiveData.value = true
        viewModel.closeSession()
    }

    override fun onSessionAborted() {
        AnalyticsTracker.trackRasSessionEnd(AbortedByUser())
        viewModel.loadingLiveData.value = true
        viewModel.closeSession()
    }

    /**
     * Triggered by RasStartProgressionFragment's start button.
     */
    override fun onStartRequested() {
        viewModel.loadingLiveData.value = true
        viewModel.startSession()
    }

    companion object Factory {
        fun create() = RasSessionFragment()
    }
}
