/*
 * Implements VehicleDao over a RoomDatabase, with three entity adapters and two shared statements
 * built once in the constructor. bindVehicle and readVehicle map Vehicle fields to columns 1 to 11
 * and back, and readVehicles and readFirstVehicle run a query and always close the cursor. Suspend
 * methods hand a Callable to CoroutinesRoom.execute, and writes go through inTransaction so each
 * runs in one transaction. LiveData methods hand a Callable to the invalidation tracker, which
 * re-runs it when vehicle_table changes. Each RoomSQLiteQuery comes from Room's pool and is
 * released once, after a one-shot read or when its LiveData callable is finalized.
 */
package eu.jalvirix.cup_android.data_storage.vehicle;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import eu.jalvirix.cup_android.data_storage.converter.ColorConverters;
import eu.jalvirix.cup_android.data_storage.converter.DateConverter;
import eu.jalvirix.cup_android.data_storage.entity.Vehicle;
import eu.jalvirix.cup_android.protocol.ThemeColor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO of vehicle_table, written in the shape Room's code generator gives, for Db_CupRoomDatabase_Impl.
 */
public final class VehicleDaoImpl implements VehicleDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Vehicle> __insertionAdapterOfVehicle;
    private final EntityDeletionOrUpdateAdapter<Vehicle> __deletionAdapterOfVehicle;
    private final EntityDeletionOrUpdateAdapter<Vehicle> __updateAdapterOfVehicle;
    private final SharedSQLiteStatement __preparedStmtOfClearConnectionState;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllVehicles;
    /**
     * One converter instance each, shared by bindVehicle and readVehicle.
     */
    private final ColorConverters __colorConverters = new ColorConverters();
    private final DateConverter __dateConverter = new DateConverter();

    public VehicleDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfVehicle = new EntityInsertionAdapter<Vehicle>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE: a conflicting row is deleted and the new one inserted; the eleven
                // placeholders follow bindVehicle's positions.
                return "INSERT OR REPLACE INTO `vehicle_table` (`vin`,`macAddress`,`ssid`,`password`,`expirationTs`,`connectionTs`,`name`,`color`,`isCurrentConnected`,`isConnecting`,`isBonded`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Vehicle value) {
                bindVehicle(stmt, value);
            }
        };
        this.__deletionAdapterOfVehicle = new EntityDeletionOrUpdateAdapter<Vehicle>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `vehicle_table` WHERE `vin` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Vehicle value) {
                // Only the key is bound; every other field of the Vehicle is ignored when
                // deleting.
                stmt.bindString(1, value.getVin());
            }
        };
        this.__updateAdapterOfVehicle = new EntityDeletionOrUpdateAdapter<Vehicle>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: a constraint conflict fails the statement, and the exception leaves
                // inTransaction and rolls back the whole batch.
                return "UPDATE OR ABORT `vehicle_table` SET `vin` = ?,`macAddress` = ?,`ssid` = ?,`password` = ?,`expirationTs` = ?,`connectionTs` = ?,`name` = ?,`color` = ?,`isCurrentConnected` = ?,`isConnecting` = ?,`isBonded` = ? WHERE `vin` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Vehicle value) {
                bindVehicle(stmt, value);
                // vin is bound again for the WHERE clause, so the row is found by the Vehicle's
                // own vin and sets vin to itself: updating vin A writes SET vin = A WHERE vin = A.
                stmt.bindString(12, value.getVin());
            }
        };
        // Compiled once and reused; runStatement acquires and releases it around each execution.
        this.__preparedStmtOfClearConnectionState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE vehicle_table SET isCurrentConnected = 0, isConnecting = 0";
            }
        };
        this.__preparedStmtOfDeleteAllVehicles = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM vehicle_table";
            }
        };
    }

    /**
     * Positions 1 to 11 must follow the column order of both the INSERT and the UPDATE query; the
     * update binds position 12 itself.
     */
    private void bindVehicle(SupportSQLiteStatement stmt, Vehicle value) {
        stmt.bindString(1, value.getVin());
        stmt.bindString(2, value.getMacAddress());
        // Only ssid, password and the converted connectionTs can be NULL; the other columns are
        // bound directly.
        if (value.getSsid() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getSsid());
        }
        if (value.getPassword() == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.getPassword());
        }
        stmt.bindLong(5, value.getExpirationTs());
        final Long _connectionTs = __dateConverter.toTimestamp(value.getConnectionTs());
        if (_connectionTs == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindLong(6, _connectionTs);
        }
        stmt.bindString(7, value.getName());
        // Color is stored as the int that fromColor gives and is read back through toColor.
        stmt.bindLong(8, __colorConverters.fromColor(value.getColor()));
        // Booleans are stored as 1 or 0.
        stmt.bindLong(9, value.isCurrentConnected() ? 1 : 0);
        stmt.bindLong(10, value.isConnecting() ? 1 : 0);
        stmt.bindLong(11, value.isBonded() ? 1 : 0);
    }

    private Vehicle readVehicle(Cursor _cursor) {
        // Columns are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        final String _vin = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "vin"));
        final String _macAddress = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress"));
        final int _ssidIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
        final String _ssid = _cursor.isNull(_ssidIndex) ? null : _cursor.getString(_ssidIndex);
        final int _passwordIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
        final String _password = _cursor.isNull(_passwordIndex) ? null : _cursor.getString(_passwordIndex);
        final long _expirationTs = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "expirationTs"));
        final int _connectionTsIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionTs");
        // A NULL column passes null to toDate rather than 0.
        final Date _connectionTs = __dateConverter.toDate(_cursor.isNull(_connectionTsIndex) ? null : _cursor.getLong(_connectionTsIndex));
        final String _name = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name"));
        final ThemeColor _color = __colorConverters.toColor(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "color")));
        // Any non-zero integer reads as true.
        final boolean _isCurrentConnected = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrentConnected")) != 0;
        final boolean _isConnecting = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isConnecting")) != 0;
        final boolean _isBonded = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isBonded")) != 0;
        return new Vehicle(_vin, _macAddress, _ssid, _password, _expirationTs, _connectionTs, _name, _color,
                _isCurrentConnected, _isConnecting, _isBonded);
    }

    private List<Vehicle> readVehicles(RoomSQLiteQuery _statement) {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Sized by the row count; a query with no rows yields an empty list, never null.
            final List<Vehicle> _result = new ArrayList<Vehicle>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(readVehicle(_cursor));
            }
            return _result;
        } finally {
            // Closed in finally, so the cursor is freed even when readVehicle throws.
            _cursor.close();
        }
    }

    private Vehicle readFirstVehicle(RoomSQLiteQuery _statement) {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // An empty result gives null; rows after the first are never read.
            return _cursor.moveToFirst() ? readVehicle(_cursor) : null;
        } finally {
            _cursor.close();
        }
    }

    private static RoomSQLiteQuery byMacAddress(String macAddress) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from vehicle_table WHERE macAddress LIKE ?", 1);
        // A null address binds NULL, and LIKE NULL is never true in SQLite, so no row matches.
        if (macAddress == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, macAddress);
        }
        return _statement;
    }

    @Override
    public List<Vehicle> getAllVehicles() {
        // Room check that this blocking read is not made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from vehicle_table ORDER BY connectionTs DESC, vin", 0);
        try {
            return readVehicles(_statement);
        } finally {
            // Returns the query to Room's pool once the list is built.
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Vehicle>> observeAllVehicles() {
        // Acquired once for the LiveData's lifetime; each table change re-runs the same bound
        // query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from vehicle_table ORDER BY connectionTs DESC, vin", 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"vehicle_table"}, false, new Callable<List<Vehicle>>() {
            @Override
            public List<Vehicle> call() {
                return readVehicles(_statement);
            }

            @Override
            protected void finalize() {
                // The query goes back to the pool only when the callable is garbage-collected, not
                // when observers leave.
                _statement.release();
            }
        });
    }

    @Override
    public Object findByMacAddress(final String macAddress, final Continuation<? super Vehicle> continuation) {
        final RoomSQLiteQuery _statement = byMacAddress(macAddress);
        return CoroutinesRoom.execute(__db, false, new Callable<Vehicle>() {
            @Override
            public Vehicle call() {
                try {
                    return readFirstVehicle(_statement);
                } finally {
                    // Released after the single read, even when the read throws.
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Runs body on Room's transaction path with explicit begin and end. If body throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back, so inserting three
     * vehicles where the second fails stores none.
     */
    private Object inTransaction(final Runnable body, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                __db.beginTransaction();
                try {
                    body.run();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertVehicles(final Vehicle[] vehicles, final Continuation<? super Unit> continuation) {
        // The whole vararg array is written inside one transaction.
        return inTransaction(() -> __insertionAdapterOfVehicle.insert(vehicles), continuation);
    }

    @Override
    public Object updateVehicles(final Vehicle[] vehicles, final Continuation<? super Unit> continuation) {
        // handleMultiple runs the update once per vehicle; a vehicle whose vin is not stored
        // changes no row.
        return inTransaction(() -> __updateAdapterOfVehicle.handleMultiple(vehicles), continuation);
    }

    @Override
    public Object deleteVehicles(final Vehicle[] vehicles, final Continuation<? super Unit> continuation) {
        return inTransaction(() -> __deletionAdapterOfVehicle.handleMultiple(vehicles), continuation);
    }

    private Object runStatement(final SharedSQLiteStatement statement, final Continuation<? super Unit> continuation) {
        return inTransaction(() -> {
            // The shared statement is acquired for this run and released in finally, so the next
            // call can reuse it.
            final SupportSQLiteStatement _stmt = statement.acquire();
            try {
                // The count of changed rows is discarded.
                _stmt.executeUpdateDelete();
            } finally {
                statement.release(_stmt);
            }
        }, continuation);
    }

    @Override
    public Object clearConnectionState(final Continuation<? super Unit> continuation) {
        return runStatement(__preparedStmtOfClearConnectionState, continuation);
    }

    @Override
    public Object deleteAllVehicles(final Continuation<? super Unit> continuation) {
        return runStatement(__preparedStmtOfDeleteAllVehicles, continuation);
    }

    /**
     * Delivers the first matching row, or null when none matches, after each change to
     * vehicle_table.
     */
    private LiveData<Vehicle> observeFirst(final RoomSQLiteQuery _statement) {
        return __db.getInvalidationTracker().createLiveData(new String[]{"vehicle_table"}, false, new Callable<Vehicle>() {
            @Override
            public Vehicle call() {
                return readFirstVehicle(_statement);
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<Vehicle> observeConnectedVehicles() {
        // A new query is acquired on every call and released only when its callable is finalized.
        return observeFirst(RoomSQLiteQuery.acquire("SELECT * from vehicle_table WHERE isCurrentConnected = 1", 0));
    }

    @Override
    public LiveData<Vehicle> observeConnectingVehicles() {
        return observeFirst(RoomSQLiteQuery.acquire("SELECT * from vehicle_table WHERE isConnecting = 1", 0));
    }

    @Override
    public LiveData<Vehicle> observeByMacAddress(final String macAddress) {
        return observeFirst(byMacAddress(macAddress));
    }
}
