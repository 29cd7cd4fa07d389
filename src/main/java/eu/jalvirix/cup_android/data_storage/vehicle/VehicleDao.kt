package eu.jalvirix.cup_android.data_storage.vehicle

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import eu.jalvirix.cup_android.data_storage.entity.Vehicle

@Dao
interface VehicleDao {
    /**
     * Most recently connected first, with vin breaking ties so the order is stable.
     */
    @Query("SELECT * from vehicle_table ORDER BY connectionTs DESC, vin")
    fun getAllVehicles(): List<Vehicle>

    @Query("SELECT * from vehicle_table ORDER BY connectionTs DESC, vin")
    fun observeAllVehicles(): LiveData<List<Vehicle>>

    /**
     * LIKE matches patterns: '%' and '_' in the argument act as wildcards, and SQLite compares
     * ASCII letters case-insensitively.
     */
    @Query("SELECT * from vehicle_table WHERE macAddress LIKE :macAddress")
    suspend fun findByMacAddress(macAddress: String): Vehicle?

    /**
     * REPLACE: a vehicle whose vin already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVehicles(vararg vehicles: Vehicle)

    @Update
    suspend fun updateVehicles(vararg vehicles: Vehicle)

    @Delete
    suspend fun deleteVehicles(vararg vehicles: Vehicle)

    /**
     * Emits a single Vehicle. If several rows match, only the first is delivered.
     */
    @Query("SELECT * from vehicle_table WHERE isCurrentConnected = 1")
    fun observeConnectedVehicles(): LiveData<Vehicle>

    @Query("SELECT * from vehicle_table WHERE isConnecting = 1")
    fun observeConnectingVehicles(): LiveData<Vehicle>

    /**
     * Resets both flags on every row, with no WHERE clause.
     */
    @Query("UPDATE vehicle_table SET isCurrentConnected = 0, isConnecting = 0")
    suspend fun clearConnectionState()

    @Query("DELETE FROM vehicle_table")
    suspend fun deleteAllVehicles()

    @Query("SELECT * from vehicle_table WHERE macAddress LIKE :macAddress")
    fun observeByMacAddress(macAddress: String): LiveData<Vehicle>
}
