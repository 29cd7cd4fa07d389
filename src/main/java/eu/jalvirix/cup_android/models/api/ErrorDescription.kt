/*
 * Moshi-serialisable error payload of three state flags and a fallback text, with value equality
 * over all four fields.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ErrorDescription (
    val keyOn: Boolean,
    val engineOn: Boolean,
    val pairingStarted: Boolean,
    val defaultDescription: String
) {
    override fun equals(other: Any?): Boolean = (this === other) ||
            (other is ErrorDescription) && (keyOn == other.keyOn) &&
            (engineOn == other.engineOn) && (pairingStarted == other.pairingStarted) &&
            (defaultDescription == other.defaultDescription)

    override fun hashCode(): Int {
        // Booleans hash as 1 or 0 and are folded with 31, so true, false, true gives
        // ((1*31+0)*31+1)*31 = 29822 plus the text's hash.
        var result = if (keyOn) 1 else 0
        result = 31 * result + (if (engineOn) 1 else 0)
        result = 31 * result + (if (pairingStarted) 1 else 0)
        result = 31 * result + defaultDescription.hashCode()
        return result
    }

    override fun toString(): String {
        return "ErrorDescription(keyOn=$keyOn, engineOn=$engineOn, pairingStarted=$pairingStarted, defaultDescription=$defaultDescription)"
    }
}
