/*
 * Defines the schema migrations handed to Room when the database is built. migrations() supplies
 * the array spread into addMigrations, and VehicleTableMigration rebuilds vehicle_table by copying
 * rows into a new table, dropping the old one and renaming the copy.
 */
package eu.jalvirix.cup_android.data_storage

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber

class Migrations {
    init {
        // The vehicle table migration is created but not registered with Room
        VehicleTableMigration(1, 2)
    }

    /**
     * Returns an empty array, so Room receives no migrations from here.
     */
    fun migrations(): Array<Migration> = arrayOf()

    internal class VehicleTableMigration(startVersion: Int, endVersion: Int) :
        Migration(startVersion, endVersion) {
        override fun migrate(database: SupportSQLiteDatabase) {
            Timber.w("Migration 0 --------------> 1")
            database.execSQL(
                """
                    CREATE TABLE tmp_vehicle_table (
                        macAddress TEXT PRIMARY KEY NOT NULL,
                        vin TEXT NOT NULL,
                        name TEXT NOT NULL,
                        color INTEGER NOT NULL,
                        ssid TEXT,
                        password TEXT,
                        expirationTs INTEGER NOT NULL,
                        connectionTs INTEGER NOT NULL,
                        isCurrentConnected INTEGER NOT NULL,
                        isConnecting INTEGER NOT NULL
                )
            """.trimIndent()
            )
            // Only seven columns are copied, with the old connectionTimeStamp column feeding
            // connectionTs; ssid and password stay null.
            database.execSQL(
                """
                INSERT INTO tmp_vehicle_table (macAddress, vin, name, color, connectionTs, isCurrentConnected, isConnecting)
                SELECT macAddress, vin, name, color, connectionTimeStamp, isCurrentConnected, isConnecting FROM vehicle_table
                """.trimIndent()
            )
            // Drop and rename must follow the copy, so that vehicle_table ends up holding the new
            // schema with the copied rows.
            database.execSQL("DROP TABLE vehicle_table")
            database.execSQL("ALTER TABLE tmp_vehicle_table RENAME TO vehicle_table")
        }
    }
}
