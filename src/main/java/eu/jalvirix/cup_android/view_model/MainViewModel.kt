/*
 * Exposes the logged-in user, the connected vehicle and a loading flag. The flag comes from the
 * loading manager stored under this class key, which EditVehicleViewModel also uses. Connectivity
 * and network-event subscriptions begin in init and are released in onCleared, which also passes
 * the key to getOrDrop.
 */
package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.LiveData
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.repository.VehicleRepository
import eu.jalvirix.cup_android.ui.LoadingViewManager
import java.util.Observable
import java.util.Observer

class MainViewModel : BaseViewModel(), Observer {

    val userInfo = UserRepository.loggedUserLiveData
    /**
     * connectedVehicle, unlike the connectingVehicle read by EditVehicleViewModel.
     */
    val currentVehicle = VehicleRepository.connectedVehicle
    private val loading = LoadingViewManager.getOrCreate(MainViewModel::class.java)
    val loadingState: LiveData<Boolean>

    init {
        addObservers()
        subscribeNetworkEvents()
        loadingState = loading.observeLoading()
    }

    override fun onCleared() {
        super.onCleared()
        releaseObservers()
        unsubscribeNetworkEvents()
        loading.getOrDrop(MainViewModel::class.java)
    }

    private fun addObservers() {
        subscribeConnectivity()
    }

    private fun releaseObservers() {
        unsubscribeConnectivity()
    }

    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)
    }
}
