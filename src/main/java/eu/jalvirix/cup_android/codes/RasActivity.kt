/*
 * Decodes RAS activity names from the wire and maps each activity to a string resource id for
 * display.
 */
package eu.jalvirix.cup_android.codes

import com.cnhi.sitemanager.R

enum class RasActivity(
    private val wireName: String
) {
    READ_PCM_DATA("ReadPcmData"),
    REQUEST_AUTHORIZATION("RequestAuthorization"),
    CONNECT_BRIDGE("ConnectToBridge"),
    RECONNECT_BRIDGE("TryToReconnectToBridge");

    companion object {

        private val activityByName = values().associateBy(RasActivity::wireName)

        fun fromWireName(value: String) = activityByName.getValue(value)

        fun getLabelResId(actReport: RasActivity): Int {
            // This when has no else branch and covers every constant, so adding a new activity
            // stops compilation until it gets a label here.
            return when(actReport) {
                READ_PCM_DATA -> R.string.ras_activity_read_pcm_data
                REQUEST_AUTHORIZATION -> R.string.ras_activity_request_authorization
                CONNECT_BRIDGE -> R.string.ras_activity_connect_to_bridge
                RECONNECT_BRIDGE -> R.string.ras_activity_try_connect_to_bridge
            }
        }
    }

}
