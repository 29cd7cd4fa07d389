package eu.jalvirix.cup_android.data_storage.vehicle;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import eu.jalvirix.cup_android.data_storage.entity.Vehicle;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@Dao
public interface VehicleDao {
    /**
     * Most recently connected first, with vin breaking ties so the order is stable.
     */
    @Query("SELECT * from vehicle_table ORDER BY connectionTs DESC, vin")
    List<Vehicle> getAllVehicles();

    @Query("SELECT * from vehicle_table ORDER BY connectionTs DESC, vin")
    LiveData<List<Vehicle>> observeAllVehicles();

    /**
     * LIKE matches patterns: '%' and '_' in the argument act as wildcards, and SQLite compares
     * ASCII letters case-insensitively.
     */
    @Query("SELECT * from vehicle_table WHERE macAddress LIKE :what")
    Object findByMacAddress(final String what, final Continuation<? super Vehicle> p1);

    /**
     * REPLACE: a vehicle whose vin already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Object insertVehicles(final Vehicle[] vehicles, final Continuation<? super Unit> p1);

    @Update
    Object updateVehicles(final Vehicle[] vehicles, final Continuation<? super Unit> p1);

    @Delete
    Object deleteVehicles(final Vehicle[] vehicles, final Continuation<? super Unit> p1);

    /**
     * Emits a single Vehicle. If several rows match, only the first is delivered.
     */
    @Query("SELECT * from vehicle_table WHERE isCurrentConnected = 1")
    LiveData<Vehicle> observeConnectedVehicles();

    @Query("SELECT * from vehicle_table WHERE isConnecting = 1")
    LiveData<Vehicle> observeConnectingVehicles();

    /**
     * Resets both flags on every row, with no WHERE clause.
     */
    @Query("UPDATE vehicle_table SET isCurrentConnected = 0, isConnecting = 0")
    Object clearConnectionState(final Continuation<? super Unit> p1);

    @Query("DELETE FROM vehicle_table")
    Object deleteAllVehicles(final Continuation<? super Unit> p1);

    @Query("SELECT * from vehicle_table WHERE macAddress LIKE :what")
    LiveData<Vehicle> observeByMacAddress(final String what);
}
