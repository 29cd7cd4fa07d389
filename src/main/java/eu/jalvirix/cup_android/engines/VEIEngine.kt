/*
 * Subscribes through MpmNetwork to the vehicleapp info stream and publishes each parsed Info into
 * the inherited info LiveData. registerForInfo stores the subscription id, and unregister later
 * cancels that id. Clearing a VEIViewModel triggers the same unregister. An empty body, a parse
 * failure or a closed stream each post null, so observers see null whenever no valid Info is at
 * hand.
 */
package eu.jalvirix.cup_android.engines

import androidx.lifecycle.ViewModel
import com.squareup.moshi.JsonAdapter
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.models.vei.Info
import eu.jalvirix.cup_android.channels.InfoKind
import eu.jalvirix.cup_android.view_model.VEIViewModel
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope

object VEIEngine : InfoViewModel() {

    private var subscriptionId = ""
    private val headers = arrayOf(
        "Accept" to "application/json",
        "Content-Type" to "application/json",
        "Accept-Charset" to "utf-8"
    )
    private val infoAdapter: JsonAdapter<Info> =
        ApiClient.moshi.adapter(Info::class.java)

    fun unregister(){
        synchronized(subscriptionId) {
            MpmNetwork.unsubscribeAll(listOf(subscriptionId))
            subscriptionId = ""
            info.postValue(null)
        }
    }

    fun registerForInfo(scope: CoroutineScope) {
        val completion: suspend (Boolean, ByteArray) -> Unit = completion@{ _, body ->
            if (body.isEmpty()) {
                Timber.e("/${InfoKind.INFO.value}: empty response")
                info.postValue(null)
                return@completion
            }

            try {
                // The body is decoded as UTF-8 before Moshi parses it. A JSON null body makes
                // fromJson return null, and that null is posted as is.
                val parsedInfo = infoAdapter.fromJson(body.toString(Charsets.UTF_8))
                Timber.d("info: $parsedInfo")
                info.postValue(parsedInfo)

            } catch (e: Exception) {
                Timber.d(e)
                info.postValue(null)
            }
        }
        // unregister later passes this id to unsubscribeAll. A repeat call replaces any earlier
        // id.
        subscriptionId = MpmNetwork.performSubscription(
            "vehicleapp",
            InfoKind.INFO.value,
            headers,
            scope,
            completion,
            { _, _ ->
                info.postValue(null)
                Timber.d("/${InfoKind.INFO.value}: onClose")
            }
        )
    }


    /**
     * This is an intentionally empty hook, so creating a view model starts no subscription.
     */
    fun onViewModelCreated(viewModel: ViewModel) {}

    fun onViewModelCleared(viewModel: ViewModel) {
        // Only a VEIViewModel being cleared ends the subscription. Clearing any other view model
        // leaves it running.
        when(viewModel) {
            is VEIViewModel -> unregister()
        }
    }


}
