/*
 * Shows vehicle diagnostic information as a swipeable pager with one page per DiagnosticInfoType
 * and a tab indicator. VEIViewModel's onlineLiveData decides whether the pager or the error text
 * is visible. The pages are child fragments, so each InfoFragment reaches this fragment's
 * VEIViewModel instance through requireParentFragment. The back key moves one page to the left and
 * only falls through to the default handling on the first page.
 */
package eu.jalvirix.cup_android.ui.vei

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.cnhi.sitemanager.R
import com.google.android.material.tabs.TabLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.channels.DiagnosticInfoType
import eu.jalvirix.cup_android.privacy.visible
import eu.jalvirix.cup_android.privacy.gone
import eu.jalvirix.cup_android.ui.ViewModelFragment
import eu.jalvirix.cup_android.ui.vei.info.InfoFragment
import eu.jalvirix.cup_android.view_model.VEIViewModel

/**
 * Fragment for showing the VEI section.
 */
class VehicleInfoSectionFragment : ViewModelFragment<VEIViewModel>() {

    private lateinit var rootView: View

    private lateinit var errorView: AppCompatTextView
    private lateinit var pager: ViewPager
    private lateinit var indicator: TabLayout
    private lateinit var pagerAdapter: PagerAdapter

    /**
     * On page 0 the superclass decides. On any later page, back steps one page left and returns
     * true to consume the event; for example, page 2 goes to page 1.
     */
    override fun onBackPressed(): Boolean {
        return if (pager.currentItem == 0) super.onBackPressed()
        else {
            pager.currentItem = pager.currentItem - 1
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* Assign ViewModel to be used by this Fragment */
        mViewModel = ViewModelProvider(this).get(VEIViewModel::class.java)
        // The observer is bound to the fragment lifecycle, so LiveData calls it only while the
        // fragment is at least started. By then onCreateView has assigned the views it touches.
        mViewModel.onlineLiveData.observe(this, loadingObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_vehicle_info_section, container, false)

        pager = rootView.findViewById(ViewIds.pager)
        errorView = rootView.findViewById(ViewIds.error_desc)
        indicator = rootView.findViewById(ViewIds.indicator)

        // childFragmentManager makes every page a child of this fragment, which is what lets
        // InfoFragment's requireParentFragment resolve to this fragment and share its
        // VEIViewModel.
        pagerAdapter = PagerAdapter(childFragmentManager)
        pager.adapter = pagerAdapter
        // The second argument turns on auto-refresh, so the tabs are rebuilt whenever the
        // adapter's data changes.
        indicator.setupWithViewPager(pager, true)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The title resource is reported on every resume, so the listener gets it again after
        // returning from another screen.
        getListener()?.onRequest(R.string.vehicle_info_section_title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getListener()?.onFragmentAttached(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /* Shows the pager when true, the error view otherwise */
    private val loadingObserver = object : Observer<Boolean> {
        // A null value counts as offline, the same as false.
        override fun onChanged(online: Boolean?) {
            if (online == true) {
                pager.visible()
                indicator.visible()

                errorView.gone()
            } else {
                pager.gone()
                indicator.gone()

                errorView.visible()
            }
        }
    }

    /**
     * Adapter that creates one Vehicle info fragment per info type.
     */
    private inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * The page count equals the number of enum constants.
         */
        override fun getCount(): Int = DiagnosticInfoType.values().size

        /**
         * Position i maps to the i-th constant in declaration order, so reordering
         * DiagnosticInfoType reorders the pages. The resume-only-current behaviour keeps
         * off-screen pages below RESUMED.
         */
        override fun getItem(i: Int): Fragment = InfoFragment.newInstance(DiagnosticInfoType.values()[i])
    }
}
