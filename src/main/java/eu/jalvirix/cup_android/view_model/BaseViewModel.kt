package eu.jalvirix.cup_android.view_model

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.callbacks.Marker
import eu.jalvirix.cup_android.dialogs.CallbackDialogFragment
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.privacy.isNotNull
import timber.log.Timber
import java.util.Observable
import java.util.Observer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

abstract class BaseViewModel : ViewModel(), Observer, Marker, LifecycleObserver {

    @Volatile
    private var resumed = true
    private var online = false

    class ViewModelScope : CoroutineScope {

        /**
         * A SupervisorJob keeps one failing child coroutine from cancelling its siblings.
         * Cancelling it in onCleared stops them all.
         */
        val job: Job = SupervisorJob()

        /**
         * Coroutines in this scope run on the main thread unless they switch dispatcher.
         */
        override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main + job
    }

    val scope = ViewModelScope()

    val onlineLiveData = MutableLiveData<Boolean>()
    val dialogLiveData = MutableLiveData<Pair<CallbackDialogFragment, String>?>()

    private val dialogLock = ReentrantLock()
    private val stateLock = Any()

    private val dialogQueue = ConcurrentLinkedQueue<Pair<CallbackDialogFragment, String>>()


    private fun dispatchNextDialog() {
        try {
            // The head stays in the queue until onDialogShown removes it, so it is posted again if
            // dispatch runs before it is shown. On an empty queue first() throws, which is caught
            // below.
            val dialog = dialogQueue.first()
            logWarning("Dispatching $dialog")
            dialogLiveData.postValue(dialog)
        } catch (ex: NoSuchElementException) {
            // Posting null marks that no dialog is pending, which lets the next enqueueDialog
            // dispatch at once.
            dialogLiveData.postValue(null)
        }
    }

    private fun logQueueState() {
        logWarning("""
            - dialogs queue size: ${dialogQueue.size}
            - scheduled tags: ${dialogQueue.joinToString(", "){it.second}}
        """.trimIndent())
    }

    //called once a dialog has been shown: removes it from the queue and dispatches the next one.
    fun onDialogShown(dialog: Pair<CallbackDialogFragment, String>) {
        dialogLock.withLock {
            Timber.d("dialogFragmentShown for $dialog")
            // Removal uses Pair equality, so the fragment and the tag must both match the queued
            // entry.
            dialogQueue.remove(dialog)
            dispatchNextDialog()
            logQueueState()
        }
    }

    fun enqueueDialog(dialog: Pair<CallbackDialogFragment, String>) {
        dialogLock.withLock {
            logQueueState()

            //don't dispatch two identical dialogs one after another.
            if (!dialogQueue.isEmpty() && dialogQueue.last().second == dialog.second && dialogLiveData.value.isNotNull) {
                logWarning("Discarding $dialog because an equal dialog is already scheduled")
                return
            }

            //if we got there it's safe to enqueue
            dialogQueue.add(dialog)

            // A non-null value means a dialog is waiting to be shown, so the new one waits for
            // onDialogShown to dispatch it.
            if (dialogLiveData.value == null) {
                dispatchNextDialog()
            } else {
                logWarning("dispatchDialogFragment postponed: there are a dialog scheduled -> ${dialogLiveData.value}")
            }
        }
    }

    protected fun isOnline() = online

    protected fun subscribeConnectivity() {
        MpmNetwork.stateHolder.addObserver(this)
    }

    protected fun unsubscribeConnectivity() {
        MpmNetwork.stateHolder.deleteObserver(this)
    }

    protected fun subscribeNetworkEvents() {
        MpmNetwork.errorState.addObserver(this)
    }

    protected fun unsubscribeNetworkEvents() {
        MpmNetwork.errorState.deleteObserver(this)
    }

    /**
     * Tracks pause and resume events so that subclasses are told when they go to background
     * and come back to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected fun onPause() = synchronized(stateLock) {
        // The guard fires onBackgrounded only on a real resumed-to-paused change. Because resumed
        // starts true, the first resume does not call onForegrounded.
        if (resumed) {
            onBackgrounded()
            resumed = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected fun onResume() = synchronized(stateLock) {
        if (!resumed) {
            onForegrounded()
            resumed = true
        }
    }

    @CallSuper
    override fun onCleared() {
        super.onCleared()
        scope.job.cancel()

        val processLifecycleOwner = ProcessLifecycleOwner.get()
        // This stops pause and resume callbacks from reaching a cleared view model.
        processLifecycleOwner.lifecycle.removeObserver(this)
    }

    /**
     * An Observable is notifying us so an event has been produced. This is used for example for
     * the connectivity status to check if we are online or offline, and for general network errors.
     */
    @CallSuper
    override fun update(o: Observable?, arg: Any?) {
        if (o == MpmNetwork.stateHolder) {
            // A null or non-Boolean argument is treated as offline.
            val isOnline = arg as? Boolean ?: false

            onlineLiveData.postValue(isOnline)
            synchronized(stateLock) {
                // While paused, onOnline and onOffline are skipped, but the online flag is still
                // updated. The callbacks run before the flag changes, so isOnline() inside them
                // returns the previous state.
                if (resumed) {
                    when (isOnline) {
                        true -> onOnline()
                        false -> onOffline()
                    }
                }
                online = isOnline
            }
        } else if (o is MpmNetwork.ErrorState) {
            // Any other argument type throws ClassCastException here.
            val ec = (arg as MpmNetwork.ErrorCode)
            when (ec) {
                MpmNetwork.ErrorCode.SESSION_EXPIRED -> {
                    Timber.d("BaseViewModel received SESSION_EXPIRED")
                    resolveWithDialog(
                            R.string.network_error_title,
                            R.string.network_error_body,
                            tag = "NETWORK_ERROR_SESSION_EXPIRED"
                    )
                }
                else -> Timber.w("BaseViewModel received unhandled GeneralError: ${ec.name}")
            }
        }
    }

    override fun logWarning(message: String) {
        Timber.w("Super class is not overriding d() method, log can be unclear...")
        Timber.d(message)
    }

    protected open fun createNetworkErrorCallback(): ApiClient.NetworkCallback {
        return object : ApiClient.NetworkCallback {
            override fun onTimeout(code: Int?) {
                this@BaseViewModel.resolveWithDialog(
                        R.string.network_error_title,
                        R.string.network_error_body,
                        tag = "NETWORK_ERROR_TIMEOUT",
                        onPositive = {}
                )
            }

            override fun onOffline(code: Int?) {
                this@BaseViewModel.resolveWithDialog(
                        R.string.popup_not_connected_title,
                        R.string.popup_not_connected_desc,
                        tag = "NETWORK_ERROR_OFFLINE",
                        onPositive = {}
                )
            }

            override fun onGeneralException(code: Int?) {
                this@BaseViewModel.resolveWithDialog(
                        R.string.network_error_title,
                        R.string.network_error_body,
                        tag = "NETWORK_ERROR_GENERAL_EXCEPTION",
                        onPositive = {}
                )
            }

            override fun onCode(code: Int) {}

            /**
             * Returning false leaves every response code to the default handling.
             */
            override fun handleCode(code: Int): Boolean = false
        }
    }

    /**
     * This function shows a dialog depending on the parameters provided and calls onPositive function.
     * Each new dialog is queued if there is one pending.
     *
     * @param title title string resource
     * @param description description string resource
     * @param buttonText text to be displayed in the button
     * @param descriptionArgs optional strings passed on to the dialog
     * @param tag tag identifying the dialog in the queue
     * @param onPositive callback action to be executed when the general dialog is clicked
     */
    protected open fun resolveWithDialog(
        @StringRes title: Int,
        @StringRes description: Int,
        @StringRes buttonText: Int = R.string.close,
        descriptionArgs: ArrayList<String>? = null,
        tag: String,
        onPositive: ((dialog: CallbackDialogFragment) -> Unit)? = null
    ) {
        // The tag goes with the fragment into the queue and is what the duplicate check compares.
        enqueueDialog(
            GeneralDialog
                .newInstance(
                    titleRes = title,
                    bodyRes = description,
                    positiveButtonRes = buttonText,
                    bodyParams = descriptionArgs
                )
                .onPositive {
                    onPositive?.invoke(it)
                } to tag
        )
    }

    protected open fun onBackgrounded() {
        //do nothing
    }

    protected open fun onForegrounded() {
        //do nothing
    }

    protected open fun onOnline() {
        //do nothing
    }

    protected open fun onOffline() {

    }

}
