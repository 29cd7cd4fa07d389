/*
 * Shows one step of a numbered wizard, with its layout picked from the page number passed in
 * ARG_PAGE. All steps share the activity's WizardViewModel: onCreate fetches it, onCreateView uses
 * it to size the step bar, and onActivityCreated keeps the bar in step with the view model's
 * progress. The next button acts on the view model's current page rather than this fragment's
 * page, and either opens the VIN chooser, finishes the activity or returns to page 1.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.dialogs.VinChooserDialogFragment
import eu.jalvirix.cup_android.privacy.gone
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.WizardViewModel
import kr.co.prnd.StepProgressBar

class WizardStepFragment : ViewModelFragment<WizardViewModel>() {
    private var page: Int = 0
    private lateinit var mView: View
    private var nextButton: CupButton? = null
    /**
     * Looked up in the current view on each use, which must come after mView is inflated. A layout
     * without this id yields null.
     */
    private val stepProgressBar: StepProgressBar?
        get() = mView.findViewById<StepProgressBar>(R.id.pairing_progress)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observed with the view lifecycle, so updates stop when the view is destroyed and each
        // new view observes afresh. A layout without the bar ignores them.
        mViewModel.progressTracker.liveProgress.observe(viewLifecycleOwner, Observer { newProgress ->
            run {
                stepProgressBar?.setStep(newProgress)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments throw here. newInstance always sets them, and a bundle without
        // ARG_PAGE gives page 0.
        if (arguments == null) {
            throw IllegalArgumentException("Arguments cannot be null")
        }
        page = arguments!!.getInt("ARG_PAGE")
        // Scoped to the activity, so every wizard step shares one view model. A fragment not
        // attached to an activity throws.
        mViewModel = activity?.let {
            ViewModelProvider(it).get(
                    WizardViewModel::class.java)
        } ?: throw IllegalArgumentException("activity cannot be null")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Any page outside 1 to 5, such as 0 or 7, shows the welcome layout.
        val layoutId = when (page) {
            1 -> R.layout.fragment_wizard_vehicle_selection
            2 -> R.layout.fragment_wizard_waiting_server_resp
            3 -> R.layout.fragment_wizard_pairing_ongoing
            4 -> R.layout.fragment_wizard_pairing_bt
            5 -> R.layout.fragment_wizard_connection_ok
            else -> R.layout.fragment_wizard_welcome
        }
        mView = inflater.inflate(layoutId, container, false)
        nextButton = mView.findViewById<CupButton>(R.id.next_step)
        // Pages 2 and 3 advance on their own, without a next button
        (2..3).let {
            if (page in it) {
                nextButton?.gone()
            } else {
                nextButton?.setOnClickListener(nextClickListener)
            }
        }
        // mViewModel is already set here because onCreate runs before onCreateView.
        stepProgressBar?.setMax(mViewModel.progressTracker.totalSteps)
        return mView
    }

    private val nextClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            mViewModel.currentPage.value?.apply {
                // A null current page does nothing.
                when (this) {
                    1 -> {
                        // The dialog is shown unless accepts returns true for its tag. With
                        // isCancelable false, it can't be dismissed with the back button or by
                        // tapping outside it.
                        if (!accepts("VinChooserDialogFragment.VIN_CHOOSER_DIALOG_FRAGMENT_TAG")) {
                            VinChooserDialogFragment.create().apply {
                                isCancelable = false
                                show(this@WizardStepFragment.childFragmentManager,
                                        "VinChooserDialogFragment.VIN_CHOOSER_DIALOG_FRAGMENT_TAG")
                            }
                        }
                    }
                    // On page 5 the tap ends the activity; on any page other than 1 and 5 it
                    // returns the wizard to page 1.
                    5 -> activity?.finish()
                    else -> mViewModel.setWizardPage(1)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        fun newInstance(page: Int): WizardStepFragment {
            return WizardStepFragment().apply {
                arguments = Bundle().apply {
                    putInt("ARG_PAGE", page)
                }
            }
        }
    }
}
