/*
 * Holds a state's ISO code, its country code and its label, and can be passed through an Android
 * Parcel as well as read from JSON.
 */
package eu.jalvirix.cup_android.models.api.user

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class GetStatesResponse(
        val isoCode: String,
        val countryCode: String,
        val stateLabel: String) : Parcelable {

    /**
     * The write order must match the positional reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(isoCode)
            writeString(countryCode)
            writeString(stateLabel)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<GetStatesResponse> {
        /**
         * Each !! throws NullPointerException if a string reads as null.
         */
        override fun createFromParcel(parcel: Parcel): GetStatesResponse {
            return GetStatesResponse(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<GetStatesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
