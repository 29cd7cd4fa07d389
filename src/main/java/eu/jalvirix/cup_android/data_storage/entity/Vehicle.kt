/*
 * Room entity for a paired vehicle, keyed by VIN, that also converts to and from the PairedVin API
 * model and can be passed between Android components as a Parcelable. Both secondary constructors
 * start with connectionTs at epoch zero and both connection flags false, and they read isBonded
 * from BluetoothManager for the MAC address. The parcel format is positional, so writeToParcel and
 * VehicleCreator must keep the same field order.
 */
package eu.jalvirix.cup_android.data_storage.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import eu.jalvirix.cup_android.models.api.AuthInfo
import eu.jalvirix.cup_android.models.api.pairedVin.PairedVin
import eu.jalvirix.cup_android.models.api.user.ContextInfo
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.protocol.ThemeColor
import java.util.Date

@Entity(tableName = "vehicle_table")
data class Vehicle(
    @PrimaryKey(autoGenerate = false) val vin: String,
    val macAddress: String,
    val ssid: String?,
    val password: String?,
    @ColumnInfo(defaultValue = "0") val expirationTs: Long,
    @ColumnInfo(defaultValue = "0") var connectionTs: Date,
    @ColumnInfo(defaultValue = "--") var name: String,
    @ColumnInfo(defaultValue = "0") var color: ThemeColor,
    var isCurrentConnected: Boolean,
    var isConnecting: Boolean,
    var isBonded: Boolean
) : Parcelable {

    /**
     * Falls back to the SSID, then "???", for the display name, and picks a random theme color.
     */
    constructor(vin: String, authInfo: AuthInfo) : this(
        vin,
        authInfo.macAddress,
        authInfo.ssid,
        authInfo.password,
        authInfo.expirationTs,
        Date(0),
        authInfo.ssid ?: "???",
        ThemeColor.pickRandom(),
        isCurrentConnected = false,
        isConnecting = false,
        BluetoothManager.isBonded(authInfo.macAddress)
    )

    /**
     * Name and color come from the context info; color is an ordinal index, so a value outside
     * ThemeColor's range throws.
     */
    constructor(pairedVin: PairedVin) : this(
        pairedVin.vin,
        pairedVin.authInfo.macAddress,
        pairedVin.authInfo.ssid,
        pairedVin.authInfo.password,
        pairedVin.authInfo.expirationTs,
        Date(0),
        pairedVin.contextInfo.name,
        ThemeColor.values()[pairedVin.contextInfo.color],
        isCurrentConnected = false,
        isConnecting = false,
        BluetoothManager.isBonded(pairedVin.authInfo.macAddress)
    )

    /**
     * Builds the API model from this row, serializing the auth fields and the context fields to
     * JSON separately; connectionTs goes out as epoch milliseconds.
     */
    fun toPairedVin(): PairedVin {
        return PairedVin(
            vin,
            AuthInfo(
                macAddress,
                ssid,
                password,
                expirationTs
            ).toJson(),
            ContextInfo(
                name,
                color.ordinal,
                connectionTs.time
            ).toJson()
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vin)
        parcel.writeString(macAddress)
        parcel.writeString(ssid)
        parcel.writeString(password)
        parcel.writeLong(expirationTs)
        parcel.writeSerializable(connectionTs)
        parcel.writeString(name)
        // Color travels by enum name here, unlike the ordinal stored in the database, and booleans
        // travel as 1 or 0 ints.
        parcel.writeString(color.name)
        parcel.writeInt(if (isCurrentConnected) 1 else 0)
        parcel.writeInt(if (isConnecting) 1 else 0)
        parcel.writeInt(if (isBonded) 1 else 0)
    }

    class VehicleCreator : Parcelable.Creator<Vehicle> {

        override fun createFromParcel(parcel: Parcel): Vehicle {
            // A null for vin, macAddress or name throws here through the non-null assertion.
            return Vehicle(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readSerializable() as Date,
                parcel.readString()!!,
                ThemeColor.valueOf(parcel.readString()!!),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Vehicle?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Vehicle> = VehicleCreator()
    }

}
