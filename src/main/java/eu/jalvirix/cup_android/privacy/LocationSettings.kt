/*
 * Asks Google Play services whether the device's location settings meet a low-power location
 * request. When they don't but can be fixed, it opens the system dialog from the given activity.
 * The request and builder are created lazily once and reused, and each check builds a new settings
 * request from the builder. The dialog's outcome returns to the activity's onActivityResult under
 * WizardActivity.LOCATION_SETTINGS_RESOLUTION, while onSuccess covers only settings that already
 * pass.
 */
package eu.jalvirix.cup_android.privacy

import android.app.Activity
import android.content.IntentSender
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import eu.jalvirix.cup_android.ui.WizardActivity
import timber.log.Timber

object LocationSettings {

    private val locationRequest: LocationRequest by lazy {
        LocationRequest.create()
            .apply {
                priority = LocationRequest.PRIORITY_LOW_POWER
            }
    }

    private val settingsRequestBuilder: LocationSettingsRequest.Builder by lazy {
        LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .apply { setAlwaysShow(true) }
    }

    fun checkLocationSettings(
        activity: Activity,
        onSuccess: (LocationSettingsResponse) -> Unit,
        onResolutionStarted: (Boolean) -> Unit
    ): Task<LocationSettingsResponse> {
        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task: Task<LocationSettingsResponse> =
            client.checkLocationSettings(settingsRequestBuilder.build())
        task.addOnSuccessListener {
            onSuccess(it)
        }
        // Failures other than ResolvableApiException get no callback here; callers can attach
        // their own listeners to the returned task.
        task.addOnFailureListener {
            if (it is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                Timber.d("Current location settings are not satisfied, trying resolution with dialog")
                try {
                    it.startResolutionForResult(activity, WizardActivity.LOCATION_SETTINGS_RESOLUTION)
                } catch (sendEx: IntentSender.SendIntentException) {
                    Timber.e("Failed to send resolution intent, err = ${sendEx.message}")
                    // onResolutionStarted is called with false only when the dialog's intent could
                    // not be sent.
                    onResolutionStarted(false)
                }
            }
        }
        return task
    }
}
