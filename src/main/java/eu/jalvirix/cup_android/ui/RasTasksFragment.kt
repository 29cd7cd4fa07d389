/*
 * Shows the jobs held by a RasViewModel, shared with the parent fragment, as a list of status
 * rows. The fragment observes the view model's job list, sorts it newest first, drops idle jobs
 * and those whose id fails isPositive, and hands the result to an AsyncListDiffer inside
 * RasJobAdapter. The differ compares the old and new lists off the main thread and tells the
 * adapter which rows to rebind. Binding styles each row by status, and a terminated, failed,
 * active job gets a restart button that sends its id back to the view model.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cnhi.sitemanager.R
import com.dinuscxj.progressbar.CircleProgressBar
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.codes.ResultStatus
import eu.jalvirix.cup_android.codes.SessionStatus
import eu.jalvirix.cup_android.privacy.DateUtils
import eu.jalvirix.cup_android.privacy.isPositive
import eu.jalvirix.cup_android.privacy.visible
import eu.jalvirix.cup_android.privacy.gone
import eu.jalvirix.cup_android.response.model.Job
import eu.jalvirix.cup_android.view_model.RasViewModel

/**
 * Simple fragment showing ras jobs
 */
class RasTasksFragment : BaseFragment() {

    private lateinit var mView: View
    private lateinit var mViewModel: RasViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var mAdapter: RasJobAdapter

    private val listObserver: Observer<List<Job>?> = object : Observer<List<Job>?> {
        // The sort key is endDate, or startDate when a job has no end, compared right to left so
        // larger times come first. For example, a job that ended at 200 and a job with no end that
        // started at 300 sort with the second one first. A null list skips every step and submits
        // null, which empties the rows.
        override fun onChanged(list: List<Job>?) {
            // Most recent jobs first, idle jobs and jobs without a valid id hidden
            val shown = list?.sortedWith(Comparator<Job> { left, right ->
                compareValues(right.endDate?.time ?: right.startDate.time, left.endDate?.time ?: left.startDate.time)
            })?.filter {
                it.jobStatus != SessionStatus.IDLE
            }?.filter {
                it.jobID.isPositive()
            }
            // The list goes through the differ rather than straight to the adapter, and the
            // adapter reads its rows only from differ.currentList.
            mAdapter.differ.submitList(shown)
            // currentList still holds the earlier rows while the diff runs (or already the new ones
            // when either list is empty), so the scroll to the top fires when the row count changes.
            if (shown?.size ?: 0 != mAdapter.differ.currentList.size) {
                recyclerView.smoothScrollToPosition(0)
            }
        }
    }

    private fun initRecyclerView() {
        viewManager = LinearLayoutManager(this.context)
        mAdapter = RasJobAdapter()
        // The recycler view is looked up again in mView and is the same view that onCreateView
        // stored in recyclerView. setHasFixedSize tells it that item changes don't alter its own
        // size.
        with(mView.findViewById<RecyclerView>(ViewIds.jobs_recycler_view)) {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }
    }

    private fun observeViewModel() {
        mViewModel.jobsLiveData.observe(viewLifecycleOwner, listObserver)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model comes from the parent fragment's store, so this fragment and its parent
        // share one instance. requireParentFragment throws IllegalStateException when the fragment
        // is not nested in another fragment.
        mViewModel = ViewModelProvider(requireParentFragment()).get(RasViewModel::class.java)
        // Observing before the adapter exists works because LiveData delivers only once the
        // view is started, and by then initRecyclerView has run. Each new view observes afresh, so
        // its adapter gets the current list.
        observeViewModel()
        initRecyclerView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.fragment_ras_tasks, container, false)
        with(mView) {
            recyclerView = findViewById(ViewIds.jobs_recycler_view)
        }
        return mView
    }

    /**
     * Inner class, so binding can call mViewModel on the enclosing fragment.
     */
    inner class RasJobAdapter : RecyclerView.Adapter<RasJobAdapter.RasJobViewHolder>() {

        /**
         * Each flag turns true on the first row bound in its case and is never cleared.
         */
        private var runningSeen = false
        private var terminatedSeen = false
        private var failedSeen = false

        inner class RasJobViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameView: TextView = itemView.findViewById(ViewIds.job_name)
            val activityView: TextView = itemView.findViewById(ViewIds.lbl_job_activity)
            val statusView: TextView = itemView.findViewById(ViewIds.job_status)
            val progressView: CircleProgressBar = itemView.findViewById(ViewIds.progression)
            val indeterminateBar: ProgressBar = itemView.findViewById(ViewIds.indeterminate_progression)
            val restartButton: ImageView = itemView.findViewById(ViewIds.restart_job)
            val doneView: ImageView = itemView.findViewById(ViewIds.job_done)
            val dateView: TextView = itemView.findViewById(ViewIds.job_date)
        }

        /**
         * Rows count as the same item when jobID matches, so a job keeps its row while its fields
         * change. Contents are compared with Job's equals, and any difference rebinds that row.
         */
        internal inner class JobDiffCallback : DiffUtil.ItemCallback<Job>() {

            override fun areItemsTheSame(oldItem: Job, newItem: Job): Boolean {
                return oldItem.jobID == newItem.jobID
            }

            override fun areContentsTheSame(oldItem: Job, newItem: Job): Boolean {
                return oldItem == newItem
            }

        }

        private val diffCallback = JobDiffCallback()
        /**
         * The differ is built on this adapter, so it dispatches its computed inserts, moves and
         * changes to it, and currentList is the list the rows reflect.
         */
        val differ = AsyncListDiffer<Job>(this, diffCallback)

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        override fun onBindViewHolder(holder: RasJobViewHolder, position: Int) {
            val job = differ.currentList[position]
            val ctx = holder.itemView.context
            // Holders are recycled, so every bind first hides these views and each status branch
            // shows only what it needs. Otherwise a row could keep a progress ring or restart
            // button left from an earlier job.
            val hiddenViews = listOf(holder.progressView, holder.restartButton, holder.doneView, holder.indeterminateBar)
            holder.nameView.text = job.displayText
            if (job.reportActivity.isNotEmpty()) {
                holder.activityView.text = job.reportActivity
                holder.activityView.visible()
            } else {
                holder.activityView.gone()
            }
            hiddenViews.forEach{ it.gone() }
            when (job.jobStatus) {
                SessionStatus.RUNNING -> {
                    if (!runningSeen) {
                        runningSeen = true
                    }
                    holder.itemView.background = ContextCompat.getDrawable(ctx, R.drawable.grey_rounded_bg)
                    if (job.isIndeterminate) {
                        holder.indeterminateBar.visible()
                    } else {
                        holder.progressView.isIndeterminate = false
                        // Negative progress is drawn as 0, so -1 becomes 0.
                        holder.progressView.setProgress(job.progress.coerceAtLeast(0))
                        holder.progressView.visible()
                    }
                    holder.statusView.text = ctx.getString(R.string.ras_job_status_running)
                    // Cleared so that a holder reused from a terminated row loses its date.
                    holder.dateView.text = ""
                }
                SessionStatus.TERMINATED -> {
                    if (!terminatedSeen) {
                        terminatedSeen = true
                    }
                    holder.dateView.text =
                            job.endDate?.let { "(${DateUtils.formatDateTime(it.time)}) " } ?: ""
                    // ResultStatus.SUCCESS picks the green background, and any other result picks
                    // the yellow one.
                    holder.itemView.background = ContextCompat.getDrawable(ctx, when (job.jobResult == ResultStatus.SUCCESS) {
                        true -> R.drawable.green_rounded_bg
                        false -> R.drawable.yellow_rounded_bg
                    })
                    when (job.jobResult == ResultStatus.SUCCESS) {
                        true -> {
                            holder.doneView.visible()
                            holder.statusView.text = ctx.getString(R.string.ras_job_status_ok)
                        }

                        false -> {
                            if (!failedSeen) {
                                failedSeen = true
                            }
                            // Only active failed jobs offer a restart; inactive ones just show the
                            // failed text.
                            if (job.isActive) {
                                hiddenViews.toMutableList().apply {
                                    remove(holder.restartButton)
                                }.forEach { it.gone() }
                                // The listener holds the job bound here. A tap sends its id to
                                // restartJob, hides the button and swaps in an empty listener, so
                                // further taps do nothing until the row is bound again.
                                holder.restartButton.setOnClickListener(object: View.OnClickListener{
                                    override fun onClick(view: View) {
                                        mViewModel.restartJob(job.jobID)
                                        holder.restartButton.gone()
                                        holder.restartButton.setOnClickListener {}
                                    }
                                })
                                holder.restartButton.visible()
                            }
                            holder.statusView.text = ctx.getString(R.string.ras_job_status_failed)
                        }
                    }
                }
                else -> {}
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RasJobViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_ras_job, parent, false)
            return RasJobViewHolder(view)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Returns a new instance of this fragment
         */
        fun create() = RasTasksFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

}
