/*
 * Hosts a session tab and a tasks tab over a pager, and keeps the tasks tab's look and
 * clickability in step with RasViewModel. onCreate registers every observer before any view
 * exists, and the observers only touch views once LiveData starts delivering, which follows
 * onCreateView. An empty jobs list greys out and disables the tasks tab, and the online state
 * shows or hides the tab bar. An ERROR status forces the session tab and sets sessionFlag, so the
 * next other status replays the jobs and restores the tasks tab.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.cnhi.sitemanager.R
import com.google.android.material.tabs.TabLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.codes.ProcessStep
import eu.jalvirix.cup_android.privacy.DialogObserver
import eu.jalvirix.cup_android.response.model.Job
import eu.jalvirix.cup_android.ui.widgets.OptSwipeViewPager
import eu.jalvirix.cup_android.view_model.RasViewModel

class RasMainFragment : ViewModelFragment<RasViewModel>()  {

    private lateinit var rootView: View

    companion object

    /**
     * Null jobs count as empty. Without a context the colour falls back to -1, which as an ARGB
     * int is opaque white. Child 0 of the TabLayout is its internal strip with one view per tab,
     * so child 1 is the tasks tab, and disabling it blocks taps on that tab.
     */
    private val tabsObserver = Observer<List<Job>?> {
        val jobs: List<Job> = it ?: ArrayList()
        val tasksTabTitle = rootView.findViewById<TabLayout>(ViewIds.tab_layout).getTabAt(1)?.customView?.findViewById<TextView>(android.R.id.text1)
        tasksTabTitle?.setTextColor(context?.let {
            if (jobs.isEmpty()) ContextCompat.getColor(
                it,
                R.color.grey
            ) else ContextCompat.getColor(it, R.color.black)
        } ?: run {
            -1
        })

        val tabStrip =
            rootView.findViewById<TabLayout>(ViewIds.tab_layout).getChildAt(0) as LinearLayout
        tabStrip.getChildAt(1).isEnabled = !jobs.isEmpty()
    }

    /**
     * The first access also registers the model as mViewModel, and that happens in
     * onCreate.
     */
    private val viewModel by lazy {
        // Scoped to this fragment, not to the activity.
        ViewModelProvider(this).get(RasViewModel::class.java).also { mViewModel = it }
    }

    private fun observeViewModel(){
        viewModel.jobsLiveData.observe(this, tabsObserver)
        viewModel.dialogLiveData.observe(this,DialogObserver(viewModel,this,childFragmentManager))
        viewModel.onlineLiveData.observe(this, Observer {
            requireView().findViewById<TabLayout>(ViewIds.tab_layout).visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.statusLiveData.observe(this, Observer {
            it?.let{
                when(it.first) {
                    ProcessStep.ERROR -> {
                        rootView.findViewById<TabLayout>(ViewIds.tab_layout).getTabAt(0)?.select()
                        val tabStrip =
                            rootView.findViewById<TabLayout>(ViewIds.tab_layout).getChildAt(0) as ViewGroup
                        tabStrip.getChildAt(1).isEnabled = false
                        viewModel.sessionFlag = true
                    }
                    else -> {
                        if (viewModel.sessionFlag) {
                            // setValue dispatches even when the list is the same, so tabsObserver
                            // runs again and re-enables the tasks tab if jobs exist, and clearing
                            // the flag stops later statuses from repeating this. Example: ERROR
                            // disables tab 1, then a non-ERROR status arriving while there are
                            // three jobs enables it again.
                            viewModel.jobsLiveData.value = viewModel.jobsLiveData.value
                            viewModel.sessionFlag = false
                        }
                    }
                }
            }


        })


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView =
            inflater.inflate(R.layout.fragment_main_ras, container, false)

        rootView.findViewById<OptSwipeViewPager>(ViewIds.ras_view_pager).swipeLocked = true

        val viewPager: ViewPager = rootView.findViewById<OptSwipeViewPager>(ViewIds.ras_view_pager)

        viewPager.adapter =
            TabPagerAdapter()

        rootView.findViewById<TabLayout>(ViewIds.tab_layout)
            .apply {
                // Creates the two tabs from the adapter and selects the pager's current page, so
                // getTabAt(0) and getTabAt(1) are only non-null after this call.
                setupWithViewPager(rootView.findViewById<OptSwipeViewPager>(ViewIds.ras_view_pager))
                addOnTabSelectedListener(TabBorderListener())

                val tabSession = getTabAt(0)
                val tabTasks = getTabAt(1)

                tabSession?.tag = "SESSION_TAB"
                tabTasks?.tag = "TASKS_TAB"

                tabSession?.setCustomView(R.layout.ras_tab_item_left)
                tabTasks?.setCustomView(R.layout.ras_tab_item_right)
                // Tab 0 is already selected, so this fires onTabReselected and gives its new
                // custom view the selected borders.
                tabSession?.select()
            }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getListener()?.onFragmentAttached(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    inner class TabPagerAdapter :
        FragmentPagerAdapter(childFragmentManager) {

        /**
         * A FragmentPagerAdapter calls this only when the child manager does not already hold the
         * page, and any position other than 0 yields the tasks page.
         */
        override fun getItem(pos: Int): Fragment {
            return if (pos == 0) {
                RasSessionFragment.create()
            } else {
                RasTasksFragment.create()
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0)
                "${context?.getText(R.string.ras_session_tab_title)}"
            else
                "${context?.getText(R.string.ras_tasks_tab_title)}"
        }

        override fun getCount(): Int {
            return 2
        }
    }

}
