/*
 * Room database backed by one table, vehicle_table. createOpenHelper supplies the schema callback:
 * it creates and drops the table, checks an existing file against the expected columns, and passes
 * each lifecycle event on to any registered callbacks. The invalidation tracker watches the same
 * table so observers are told of changes. clearAllTables empties the table and compacts the file.
 * vehicleDao lazily builds one DAO that every caller shares.
 */
package eu.jalvirix.cup_android.data_storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import eu.jalvirix.cup_android.data_storage.vehicle.VehicleDao;
import eu.jalvirix.cup_android.data_storage.vehicle.VehicleDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Db_CupRoomDatabase_Impl extends Db.CupRoomDatabase {
    /**
     * Volatile so that a thread reading it outside the lock in vehicleDao sees a fully constructed
     * DAO.
     */
    private volatile VehicleDao _vehicleDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(
            final DatabaseConfiguration configuration) {
        // Schema version 1; the two hash strings passed at the end are what RoomOpenHelper
        // compares with the identity hash stored in room_master_table to decide whether the file
        // matches this schema.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(1) {
                    @Override
                    public void createAllTables(final SupportSQLiteDatabase _db) {
                        // vin is the primary key, and only ssid and password may be null; the
                        // three boolean flags have no DEFAULT, so every insert must supply them.
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `vehicle_table` (`vin` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `ssid` TEXT, `password` TEXT, `expirationTs` INTEGER NOT NULL DEFAULT 0, `connectionTs` INTEGER NOT NULL DEFAULT 0, `name` TEXT NOT NULL DEFAULT '--', `color` INTEGER NOT NULL DEFAULT 0, `isCurrentConnected` INTEGER NOT NULL, `isConnecting` INTEGER NOT NULL, `isBonded` INTEGER NOT NULL, PRIMARY KEY(`vin`))");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // The stored hash must equal the expected one passed to RoomOpenHelper
                        // below; changing the table without changing both makes an existing file
                        // look like a different schema.
                        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3fc4282116e3c707297867e1abadcd74')");
                    }

                    @Override
                    public void dropAllTables(final SupportSQLiteDatabase _db) {
                        // Drop the table first, then tell the callbacks that the data was
                        // destroyed.
                        _db.execSQL("DROP TABLE IF EXISTS `vehicle_table`");
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onDestructiveMigration(_db);
                            }
                        }
                    }

                    @Override
                    protected void onCreate(final SupportSQLiteDatabase _db) {
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onCreate(_db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(final SupportSQLiteDatabase _db) {
                        // The database is stored before the tracker is set up and the callbacks
                        // run, so both see an open database.
                        mDatabase = _db;
                        internalInitInvalidationTracker(_db);
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onOpen(_db);
                            }
                        }
                    }

                    @Override
                    public void onPreMigrate(final SupportSQLiteDatabase _db) {
                        // Runs before any migration step on this database.
                        DBUtil.dropFtsSyncTriggers(_db);
                    }

                    @Override
                    public void onPostMigrate(final SupportSQLiteDatabase _db) {
                    }

                    @Override
                    protected RoomOpenHelper.ValidationResult onValidateSchema(
                            final SupportSQLiteDatabase _db) {
                        // Expected columns, given as name, SQL type, NOT NULL, primary-key
                        // position (1 only for vin) and default expression; each must match the
                        // DDL above, e.g. name has default '--' and color has default 0.
                        final HashMap<String, TableInfo.Column> _columnsVehicleTable = new HashMap<String, TableInfo.Column>(11);
                        _columnsVehicleTable.put("vin", new TableInfo.Column("vin", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("expirationTs", new TableInfo.Column("expirationTs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("connectionTs", new TableInfo.Column("connectionTs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("name", new TableInfo.Column("name", "TEXT", true, 0, "'--'", TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("color", new TableInfo.Column("color", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("isCurrentConnected", new TableInfo.Column("isCurrentConnected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("isConnecting", new TableInfo.Column("isConnecting", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        _columnsVehicleTable.put("isBonded", new TableInfo.Column("isBonded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicleTable = new HashSet<TableInfo.ForeignKey>(0);
                        // Empty sets state that the expected table has neither foreign keys nor
                        // indices.
                        final HashSet<TableInfo.Index> _indicesVehicleTable = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoVehicleTable = new TableInfo("vehicle_table", _columnsVehicleTable, _foreignKeysVehicleTable, _indicesVehicleTable);
                        final TableInfo _existingVehicleTable = TableInfo.read(_db, "vehicle_table");
                        // Any difference from the live table, such as a missing default or a
                        // changed nullability, yields an invalid result whose message shows the
                        // expected and found definitions side by side.
                        if (!_infoVehicleTable.equals(_existingVehicleTable)) {
                            return new RoomOpenHelper.ValidationResult(false, "vehicle_table(eu.jalvirix.cup_android.data_storage.entity.Vehicle).\n"
                                    + " Expected:\n" + _infoVehicleTable + "\n"
                                    + " Found:\n" + _existingVehicleTable);
                        }
                        return new RoomOpenHelper.ValidationResult(true, null);
                    }
                }, "3fc4282116e3c707297867e1abadcd74", "feac693e0d9b667e3c5a1d2b810912b9");
        // The configured factory builds the helper under the configured database name, with the
        // schema callback above attached.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so vehicle_table is the only table tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "vehicle_table");
    }

    @Override
    public void clearAllTables() {
        // Fails when called on the main thread, because the delete, checkpoint and VACUUM below
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction; finally ends that transaction even if the delete
            // throws, and then runs the cleanup.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `vehicle_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The cursor is closed at once because only the checkpoint's side effect is needed: it
            // flushes the write-ahead log into the main file.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public VehicleDao vehicleDao() {
        // Fast path without locking; after the first build, callers return the shared instance
        // here.
        if (_vehicleDao != null) {
            return _vehicleDao;
        } else {
            synchronized(this) {
                // The check is repeated under the lock so that two threads racing past the first
                // check still create only one VehicleDaoImpl.
                if(_vehicleDao == null) {
                    _vehicleDao = new VehicleDaoImpl(this);
                }
                return _vehicleDao;
            }
        }
    }
}
