/*
 * Pairing states mapped to JSON strings through Moshi. Each constant reads and writes as its @Json
 * name, so "SentToDevice" becomes SENT_TO_DEVICE and back. With generateAdapter=false, no adapter
 * is generated and Moshi's built-in enum handling is used.
 */
package eu.jalvirix.cup_android.protocol.pairing;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = false)
public enum PairingStatus {
    @Json(name = "Initiated") INITIATED,
    @Json(name = "UnableToSendToDevice") UNABLE_TO_SEND_TO_DEVICE,
    @Json(name = "SentToDevice") SENT_TO_DEVICE,
    @Json(name = "DeviceReadyToPair") DEVICE_READY_TO_PAIR,
    @Json(name = "DeviceNotReadyToPair") DEVICE_NOT_READY_TO_PAIR,
    @Json(name = "InterruptedByDevice") INTERRUPTED_BY_DEVICE,
    @Json(name = "InterruptedByUser") INTERRUPTED_BY_USER,
    @Json(name = "Completed") COMPLETED
}
