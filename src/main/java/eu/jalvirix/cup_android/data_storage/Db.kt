/*
 * Builds the app's single encrypted Room database for Vehicle rows, keyed by the user session's
 * database key through SafeRoom's SQLCipher helper. The object's properties initialise in source
 * order: the callback, the helper factory, a log of the database file's state, and then the
 * database itself. Each time Room opens the database, the callback resets connection state and
 * refreshes every vehicle's bonded flag from Bluetooth in a background coroutine.
 */
package eu.jalvirix.cup_android.data_storage

import android.annotation.SuppressLint
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.commonsware.cwac.saferoom.SQLCipherUtils
import com.commonsware.cwac.saferoom.SafeHelperFactory
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.data_storage.converter.ColorConverters
import eu.jalvirix.cup_android.data_storage.converter.DateConverter
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.data_storage.vehicle.VehicleDao
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.session.UserSession
import timber.log.Timber
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Db {
    private val callback = object : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)

            // The coroutine runs after build has returned, so the database property is already set
            // when it is read here.
            GlobalScope.launch {
                database.vehicleDao().clearConnectionState()
                val devices: List<Vehicle>? =
                    database.vehicleDao().getAllVehicles()
                if (devices != null) {
                    for (vehicle in devices) {
                        // Each row is rewritten with a copy that differs only in isBonded, taken
                        // from the current Bluetooth bond state for its MAC address.
                        database.vehicleDao().updateVehicles(
                            vehicle.copy(
                                isBonded = BluetoothManager.isBonded(
                                    vehicle.macAddress
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The key is taken when Db is first initialised, before the database is built.
     */
    private val openHelperFactory =
        SafeHelperFactory.fromUser(UserSession.databaseKey)

    init {
        Timber.d("Room db state: ${SQLCipherUtils.getDatabaseState(CupApp.instance.context, "cup-room-db")}")
    }

    @SuppressLint("StaticFieldLeak")
    val database: CupRoomDatabase = Room
        .databaseBuilder(
            CupApp.instance.context,
            CupRoomDatabase::class.java,
            "cup-room-db"
        )
        .openHelperFactory(openHelperFactory)
        .addCallback(callback)
        .addMigrations(*Migrations().migrations())
        .build()

    @Database(entities = [Vehicle::class], version = 1)
    @TypeConverters(ColorConverters::class, DateConverter::class)
    abstract class CupRoomDatabase : RoomDatabase() {
        abstract fun vehicleDao(): VehicleDao
    }
}
