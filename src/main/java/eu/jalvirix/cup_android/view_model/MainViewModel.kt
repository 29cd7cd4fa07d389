package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.LiveData
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.repository.VehicleRepository
import eu.jalvirix.cup_android.ui.LoadingViewManager
import java.util.Observable
import java.util.Observer

class MainViewModel : BaseViewModel(), Observer {

    val userInfo = UserRepository.loggedUserLiveData
    val currentVehicle = VehicleRepository.connectedVehicle
    /**
     * EditVehicleViewModel asks for the manager under this same class key.
     */
    private val logger = LoadingViewManager.getOrCreate(MainViewModel::class.java)
    val loggedIn: LiveData<Boolean>

    init {
        loadUserData()
        subscribeNetworkEvents()
        loggedIn = logger.observeLoading()
    }

    /**
     * Undoes the init subscriptions and releases the manager under the key it was created with.
     */
    override fun onCleared() {
        super.onCleared()
        releaseObservers()
        unsubscribeNetworkEvents()
        logger.getOrDrop(MainViewModel::class.java)
    }

    /**
     * The only work here is the connectivity subscription that releaseObservers() removes.
     */
    private fun loadUserData() {
        subscribeConnectivity()
    }

    private fun releaseObservers() {
        unsubscribeConnectivity()
    }

    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)
    }
}
