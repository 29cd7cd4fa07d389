/*
 * Ties the UI to the shared VEIEngine info: it registers for info when the view model goes online
 * or returns to the foreground while online, and unregisters when it goes offline or to the
 * background. The init block starts connectivity listening, tells the engine about this instance,
 * marks it active, and adds it as an observer of the process lifecycle.
 */
package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import eu.jalvirix.cup_android.engines.VEIEngine
import eu.jalvirix.cup_android.models.vei.Info
import kotlinx.coroutines.launch

class VEIViewModel : BaseViewModel() {

    private val veiEngine: VEIEngine
    val infoLiveData: MutableLiveData<Info?>
    private val activeLiveData: MutableLiveData<Boolean?> = MutableLiveData()

    init {
        veiEngine = VEIEngine
        // This is the engine's own live data object, so values the engine posts reach observers of
        // getInfo directly.
        infoLiveData = veiEngine.info
        subscribe()
        veiEngine.onViewModelCreated(this)
        activeLiveData.postValue(true)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onOnline() {
        loadInfo()
    }

    override fun onOffline() {
        veiEngine.unregister()
        this.activeLiveData.postValue(false)
    }

    override fun onForegrounded() {
        if (isOnline()) {
            loadInfo()
        } else {
            // Offline at foreground time only marks it inactive; registration waits for onOnline.
            this.activeLiveData.postValue(false)
        }
    }

    override fun onBackgrounded() {
        veiEngine.unregister()
    }

    private fun loadInfo() {
        scope.launch {
            // The engine gets this view model's scope, so work it launches there shares that
            // scope's lifetime.
            veiEngine.registerForInfo(scope)
        }
    }

    /**
     * Returns the live data holding the current info.
     *
     * @return the mutable live data
     */
    fun getInfo(): MutableLiveData<Info?> {
        return infoLiveData
    }

    /**
     * Starts listening to connectivity changes.
     */
    fun subscribe() {
        subscribeConnectivity()
    }

    override fun onCleared() {
        // Connectivity listening stops before the engine is told that this instance is gone.
        release()
        veiEngine.onViewModelCleared(this)
        super.onCleared()
    }

    /**
     * Stops listening to connectivity changes.
     */
    fun release() {
        unsubscribeConnectivity()
    }
}
