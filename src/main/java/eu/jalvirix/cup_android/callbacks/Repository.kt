package eu.jalvirix.cup_android.callbacks

import androidx.lifecycle.LiveData
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.ui.LoadingViewManager

/**
 * Both optional arguments may be omitted; sync defaults to true when not given.
 */
interface Repository<L : Any, out O : Any> {
    fun getAll(loadingRequest: LoadingViewManager.LoadingRequest? = null) : LiveData<List<L>>
    fun update(data: L, sync: Boolean = true, callback: ApiClient.NetworkCallback? = null)
}
