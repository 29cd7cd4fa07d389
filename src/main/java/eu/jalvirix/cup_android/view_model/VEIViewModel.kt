package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import eu.jalvirix.cup_android.engines.VEIEngine
import eu.jalvirix.cup_android.models.vei.Info
import kotlinx.coroutines.launch

class VEIViewModel : BaseViewModel() {

    private val veiRepository: VEIEngine
    val infoLiveData: MutableLiveData<Info?>
    private val activeLiveData: MutableLiveData<Boolean?> = MutableLiveData()

    init {
        veiRepository = VEIEngine
        infoLiveData = veiRepository.info
        // The connectivity subscription starts here and is undone by release in onCleared.
        subscribe()
        veiRepository.onViewModelCreated(this)
        activeLiveData.postValue(true)
        // Foreground and background events come from the whole process, not from a single screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onOnline() {
        loadInfo()
    }

    /**
     * Going offline unregisters the engine and marks it inactive. Registration resumes through
     * onOnline.
     */
    override fun onOffline() {
        veiRepository.unregister()
        this.activeLiveData.postValue(false)
    }

    override fun onForegrounded() {
        // Back in the foreground, registration resumes only when online; otherwise the state is
        // marked inactive.
        if (isOnline()) {
            loadInfo()
        } else {
            this.activeLiveData.postValue(false)
        }
    }

    override fun onBackgrounded() {
        veiRepository.unregister()
    }

    private fun loadInfo() {
        scope.launch {
            veiRepository.registerForInfo(scope)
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
        // The subscription is dropped before the engine is told, and before super.onCleared.
        release()
        veiRepository.onViewModelCleared(this)
        super.onCleared()
    }

    /**
     * Stops listening to connectivity changes.
     */
    fun release() {
        unsubscribeConnectivity()
    }
}
