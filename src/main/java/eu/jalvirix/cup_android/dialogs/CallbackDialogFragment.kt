package eu.jalvirix.cup_android.dialogs

import android.content.Context
import androidx.annotation.CallSuper
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * The [CallbackDialogFragment] gives the possibility to define
 * callbacks for canceling, dismissing, positive button and negative button clicks
 */
open class CallbackDialogFragment: DialogFragment() {
    /**
     * Callback registrations waiting for [onAttach].
     */
    private val pendingCallbacks = ArrayList<()->Unit>()

    /**
     * The view model holding the dialog callbacks
     */
    protected class CallbackViewModel : ViewModel() {
        // Each list keeps every callback registered for its event. Duplicates are kept and all of
        // them run.
        private val cancelCallbacks = ArrayList<(CallbackDialogFragment)->Unit>()
        private val negativeCallbacks = ArrayList<(CallbackDialogFragment)->Unit>()
        private val positiveCallbacks = ArrayList<(CallbackDialogFragment)->Unit>()
        private val dismissCallbacks = ArrayList<(CallbackDialogFragment)->Unit>()

        val cancel get() = cancelCallbacks
        val negative get() = negativeCallbacks
        val positive get() = positiveCallbacks
        val dismiss get() = dismissCallbacks
    }

    /**
     * A property to access the view model
     */
    protected val viewModel by lazy { ViewModelProvider(this).get(CallbackViewModel::class.java) }

    /**
     * Callbacks for cancel events associated with the dialog.
     *
     * Note: an alert dialog do not receive an event cancel() but only
     * a dismiss() when pressing the negative button
     */
    fun onCancel(callBack: (CallbackDialogFragment)->Unit): CallbackDialogFragment {
        // Registration is deferred because the view model is obtained from this fragment, which
        // must be attached first. Each call returns this so registrations can be chained.
        pendingCallbacks.add { viewModel.cancel.add(callBack) }
        return this
    }

    /**
     * Callbacks for dismiss events associated with the dialog.
     * (could be both positive and negative button clicks)
     */
    fun onDismiss(callBack: (CallbackDialogFragment)->Unit): CallbackDialogFragment {
        pendingCallbacks.add { viewModel.dismiss.add(callBack) }
        return this
    }

    /**
     * Callbacks for negative button click events associated with alert dialogs
     */
    fun onNegative(callBack: (CallbackDialogFragment)->Unit): CallbackDialogFragment {
        pendingCallbacks.add { viewModel.negative.add(callBack) }
        return this
    }

    /**
     * Callbacks for positive button click events associated with alert dialogs
     */
    fun onPositive(callBack: (CallbackDialogFragment)->Unit): CallbackDialogFragment {
        pendingCallbacks.add { viewModel.positive.add(callBack) }
        return this
    }

    /**
     * Permits to get callbacks logged during dialog rotation.
     * However, to work properly, this should be initialized
     * in [onAttach] which is invoked before [onCreateDialog].
     */
    @CallSuper
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Moves the deferred registrations into the view model, which outlives a rotation, so
        // callbacks registered before showing still reach the recreated dialog.
        pendingCallbacks.forEach { it() }
    }

    override fun onStart() {
        super.onStart()

        // Listeners are set in onStart because the dialog built in onCreateDialog exists by then.
        // They replace DialogFragment's own, so the dismiss one hands on to onDismiss, which removes
        // the fragment.
        dialog?.setOnCancelListener { dialog->
            invokeCallbacks(viewModel.cancel)
        }
        dialog?.setOnDismissListener{ dialog ->
            invokeCallbacks(viewModel.dismiss)
            onDismiss(dialog)
        }
    }

    /**
     * Runs the callbacks in registration order, each receiving this fragment. An empty collection
     * does nothing.
     */
    fun invokeCallbacks(callbacks: Collection<(CallbackDialogFragment)->Unit>) {
        callbacks.forEach { it(this) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
