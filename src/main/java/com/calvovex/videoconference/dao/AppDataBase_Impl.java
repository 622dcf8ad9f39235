package com.calvovex.videoconference.dao;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDataBase_Impl extends AppDataBase {
  private volatile ConferenceInfoDao _conferenceInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first hash passed at the end of this call must equal the identity hash written into
    // room_master_table in createAllTables.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the only table that createAllTables creates, so the two stay paired; a table added
        // in createAllTables has to be dropped here too.
        _db.execSQL("DROP TABLE IF EXISTS `ConferenceInfoBean`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only id is NOT NULL and it is the sole primary key; a change here must be mirrored in
        // the expected columns checked in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConferenceInfoBean` (`id` TEXT NOT NULL, `passWord` TEXT, `startTime` TEXT, `endTime` TEXT, `startTimeString` TEXT, `callType` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at the fixed id even if this runs more than once.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bda9de6d8b7de62446d0c03f600adbdc\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before internalInitInvalidationTracker(_db) and the callbacks run,
        // so they can already reach it through this object.
        AppDataBase_Impl.this.mDatabase = _db;
        AppDataBase_Impl.this.internalInitInvalidationTracker(_db);
        // A null callback list means there is nothing to notify.
        if (AppDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDataBase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (AppDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDataBase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected columns mirror the CREATE statement in createAllTables: id is TEXT, non-null and
        // key position 1; the others are nullable TEXT at position 0.
        final HashMap<String, TableInfo.Column> _columnsConferenceInfoBean = new HashMap<String, TableInfo.Column>(6);
        _columnsConferenceInfoBean.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsConferenceInfoBean.put("passWord", new TableInfo.Column("passWord", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("startTime", new TableInfo.Column("startTime", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("endTime", new TableInfo.Column("endTime", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("startTimeString", new TableInfo.Column("startTimeString", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("callType", new TableInfo.Column("callType", "TEXT", false, 0));
        // No foreign keys or indices are expected; adding either in createAllTables requires listing
        // it here, or the comparison below fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysConferenceInfoBean = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConferenceInfoBean = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConferenceInfoBean = new TableInfo("ConferenceInfoBean", _columnsConferenceInfoBean, _foreignKeysConferenceInfoBean, _indicesConferenceInfoBean);
        final TableInfo _existingConferenceInfoBean = TableInfo.read(_db, "ConferenceInfoBean");
        // Any difference between the expected and the actual table shape stops with
        // IllegalStateException rather than running against a mismatched table.
        if (! _infoConferenceInfoBean.equals(_existingConferenceInfoBean)) {
          throw new IllegalStateException("Migration didn't properly handle ConferenceInfoBean(com.calvovex.videoconference.dao.ConferenceInfoBean).\n"
                  + " Expected:\n" + _infoConferenceInfoBean + "\n"
                  + " Found:\n" + _existingConferenceInfoBean);
        }
      }
    }, "bda9de6d8b7de62446d0c03f600adbdc", "d426edc8355d930460530dc387a7ebe0");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists ConferenceInfoBean as the table to track; a new table has to be named here too.
    return new InvalidationTracker(this, "ConferenceInfoBean");
  }

  @Override
  public ConferenceInfoDao getConferenceInfoDao() {
    // Double-checked locking: the volatile field lets the fast path skip the lock, and the check
    // inside the lock ensures only one DAO is created per database object.
    if (_conferenceInfoDao != null) {
      return _conferenceInfoDao;
    } else {
      synchronized(this) {
        if(_conferenceInfoDao == null) {
          _conferenceInfoDao = new ConferenceInfoDao_Impl(this);
        }
        return _conferenceInfoDao;
      }
    }
  }
}
