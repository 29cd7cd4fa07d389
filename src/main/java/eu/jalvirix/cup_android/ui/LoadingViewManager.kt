/*
 * Tracks pending loading events per ViewModel class and turns them into one shown/hidden flag.
 * getOrCreate keeps one manager per canonical class name. startLoading queues an event and may
 * schedule its removal on the manager's Timer thread, and finishLoading or that timeout removes
 * it. Each change is pushed through a PublishSubject to every LiveData from observeLoading, using
 * postValue so that values sent from the timer thread are accepted.
 */
package eu.jalvirix.cup_android.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import eu.jalvirix.cup_android.privacy.isPositive
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import timber.log.Timber

/**
 * Keeps track of the loading events that are pending for a ViewModel.
 *
 * Each event is distinguished and can be started and finished individually, optionally with a timeout
 * after which it is dropped. Observers are told whether at least one event is still pending,
 * i.e. when the loading has to be shown or hidden.
 */
class LoadingViewManager private constructor(private val vmName: String) {

    /**
     * Events are data classes, so two events of the same type with the same msg are equal, and
     * queue removal and timeouts match by that equality. The toString overrides only shape the log
     * lines.
     */
    sealed class LoadingEvent {
        data class VehicleListLoadingEvent(val msg: String) : LoadingEvent() {
            override fun toString(): String {
                return "VehicleListLoading(msg=$msg)"
            }
        }

        data class FetchUserInfoEvent(val msg: String) : LoadingEvent() {
            override fun toString(): String {
                return "FetchUserInfo(msg=$msg)"
            }
        }

        data class UpdateUserInfoEvent(val msg: String) : LoadingEvent() {
            override fun toString(): String {
                return "UpdateUserInfo(msg=$msg)"
            }
        }

        data class FetchRegistrationInfoEvent(val msg: String) : LoadingEvent() {
            override fun toString(): String {
                return "FetchRegistrationInfo(msg=$msg)"
            }
        }

        data class DoRegistrationEvent(val msg: String) : LoadingEvent() {
            override fun toString(): String {
                return "DoRegistration(msg=$msg)"
            }
        }
    }

    companion object {
        /**
         * Keyed by canonical class name, so every ViewModel instance of one class shares a single
         * manager.
         */
        private val instances = mutableMapOf<String, LoadingViewManager>()
        fun <T : ViewModel> getOrCreate(vm: Class<T>): LoadingViewManager {
            // canonicalName is null for local and anonymous classes, so such classes cannot get a
            // manager.
            val vmName = vm.canonicalName
                ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
            val existing = instances[vmName]
            return existing ?: LoadingViewManager(vmName).also { instances[vmName] = it }
        }
    }

    private val logTag: String
        get() = "LoadingViewManager_for____$vmName"

    /**
     * Pairs each queue change with its emission, because timeouts run on the timer thread while
     * start and finish run on the caller's thread.
     */
    private val lock = ReentrantLock()

    private val disposables = CompositeDisposable()

    /**
     * A PublishSubject replays nothing, so a LiveData from observeLoading has no value until the
     * next start, finish or timeout.
     */
    private val events = PublishSubject.create<Boolean>()

    /**
     * Runs all timeouts of this manager on one background thread. It is cancelled only when
     * getOrDrop removes the manager.
     */
    private val timer = Timer()

    private val pendingEvents = ConcurrentLinkedQueue<LoadingEvent>()

    /**
     * Emits only if the event was actually queued, then reports whether any remain. Example: with
     * [A, B] pending, finishing A emits true and finishing B emits false; a later timeout for B
     * finds nothing and emits nothing.
     */
    private fun removeEvent(event: LoadingEvent) {
        if (pendingEvents.remove(event)) {
            events.onNext(pendingEvents.isNotEmpty())
        }
    }

    fun forEvent(event: LoadingEvent) = LoadingRequest(this, event)

    class LoadingRequest(val lvm: LoadingViewManager, val event: LoadingEvent) {

    }

    /**
     * The task takes the lock itself because it runs later on the timer thread.
     */
    private fun scheduleTimeout(event: LoadingEvent, timeoutMs: Long) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                lock.withLock {
                    logDebug("timeout for event $event")
                    removeEvent(event)
                }
            }

        }, timeoutMs)
    }

    fun startLoading(event: LoadingEvent, timeoutMs: Long = -1) {
        logDebug("is locked ${lock.isLocked()}")
        lock.withLock {
            // A timeout is scheduled only when isPositive holds for timeoutMs; otherwise the event
            // stays until finishLoading.
            if (timeoutMs.isPositive()) {
                scheduleTimeout(event, timeoutMs)
                logDebug("=--> loadingFor new event ${event} with timeout $timeoutMs ms")
            } else {
                logDebug("=--> loadingFor new event ${event}")
            }
            // ConcurrentLinkedQueue.add always returns true, so starting emits true. The same
            // event can be queued twice and then needs two removals.
            events.onNext(pendingEvents.add(event))
        }
    }

    fun finishLoading(event: LoadingEvent) {
        lock.withLock {
            logDebug("<--= loadingDone for event $event")
            removeEvent(event)
        }
    }

    /**
     * Each call makes a new subscription and a new LiveData; the subscriptions stay in disposables
     * until getOrDrop clears them, completion posts false, and errors are only logged.
     */
    fun observeLoading(): LiveData<Boolean> {
        val loading = MutableLiveData<Boolean>()
        lock.withLock {
            disposables.add( events
                .doOnSubscribe { logDebug("doOnSubscribe") }
                .doOnDispose {  logDebug("doOnDispose doOnDispose") }
                .subscribeBy(
                    onComplete = {
                        logDebug("onComplete")
                        loading.postValue(false)
                    },
                    onError = {
                        logError(it)
                    },
                    onNext = {
                        logDebug("onNext: ${it}")
                        loading.postValue(it)
                    }
                ))
        }
        return loading
    }

    /**
     * Completes the subject, which posts false to every observer, and disposes all subscriptions.
     * A completed subject never emits again, so the entry for vm is removed and the next
     * getOrCreate builds a fresh manager. Returns the removed manager, its timer cancelled, or null.
     */
    fun <T : ViewModel?> getOrDrop(vm: Class<T>): LoadingViewManager? {
        lock.withLock {
            val vmName = vm.canonicalName
                ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
            events.onComplete()
            disposables.clear()
            return instances.remove(vmName)?.also { it.timer.cancel() }
        }
    }

    /**
     * Timber.tag applies to the next log call only, so it is set right before each message.
     * logError also logs at debug level.
     */
    private fun logDebug(msg: String) {
        Timber.tag(logTag)
        Timber.d("|||||    $msg    |||||")
    }

    private fun logError(error: Throwable) {
        Timber.tag(logTag)
        Timber.d(error)
    }
}
