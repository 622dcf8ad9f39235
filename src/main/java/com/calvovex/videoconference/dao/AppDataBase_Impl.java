package com.calvovex.videoconference.dao;

import android.arch.b.b.f;
import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class AppDataBase_Impl extends AppDataBase {
  private volatile ConferenceInfoDao _conferenceInfoDao;

  @Override
  protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 config) {
    // The first hash passed at the end of this call must equal the identity hash written into
    // room_master_table in b.
    final h _openHelper = new h(config, new h.a_2(13) {
      @Override
      public void a(android.arch.b.a.b_2 _db) {
        // Drops the only table that b creates, so the two stay paired; a table added in b has to
        // be dropped here too.
        _db.c("DROP TABLE IF EXISTS `ConferenceInfoBean`");
      }

      @Override
      public void b(android.arch.b.a.b_2 _db) {
        // Only id is NOT NULL and it is the sole primary key; a change here must be mirrored in
        // the expected columns checked in e.
        _db.c("CREATE TABLE IF NOT EXISTS `ConferenceInfoBean` (`id` TEXT NOT NULL, `passWord` TEXT, `startTime` TEXT, `endTime` TEXT, `startTimeString` TEXT, `callType` TEXT, PRIMARY KEY(`id`))");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at the fixed id even if this runs more than once.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bda9de6d8b7de62446d0c03f600adbdc\")");
      }

      @Override
      public void c(android.arch.b.a.b_2 _db) {
        // The database is stored before a(_db) and the callbacks run, so they can already reach it
        // through this object.
        AppDataBase_Impl.this.a = _db;
        AppDataBase_Impl.this.a(_db);
        // A null callback list means there is nothing to notify.
        if (AppDataBase_Impl.this.c != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.c.size(); _i < _size; _i++) {
            ((f.b_2) AppDataBase_Impl.this.c.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void d(android.arch.b.a.b_2 _db) {
        if (AppDataBase_Impl.this.c != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.c.size(); _i < _size; _i++) {
            ((f.b_2) AppDataBase_Impl.this.c.get(_i)).a(_db);
          }
        }
      }

      @Override
      protected void e(android.arch.b.a.b_2 _db) {
        // Expected columns mirror the CREATE statement in b: id is TEXT, non-null and key position
        // 1; the others are nullable TEXT at position 0.
        final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsConferenceInfoBean = new HashMap<String, android.arch.b.b.b.a_2.a_3>(6);
        _columnsConferenceInfoBean.put("id", new android.arch.b.b.b.a_2.a_3("id", "TEXT", true, 1));
        _columnsConferenceInfoBean.put("passWord", new android.arch.b.b.b.a_2.a_3("passWord", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("startTime", new android.arch.b.b.b.a_2.a_3("startTime", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("endTime", new android.arch.b.b.b.a_2.a_3("endTime", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("startTimeString", new android.arch.b.b.b.a_2.a_3("startTimeString", "TEXT", false, 0));
        _columnsConferenceInfoBean.put("callType", new android.arch.b.b.b.a_2.a_3("callType", "TEXT", false, 0));
        // No foreign keys or indices are expected; adding either in b requires listing it here, or
        // the comparison below fails.
        final HashSet<android.arch.b.b.b.a_2.b_2> _foreignKeysConferenceInfoBean = new HashSet<android.arch.b.b.b.a_2.b_2>(0);
        final HashSet<android.arch.b.b.b.a_2.d_2> _indicesConferenceInfoBean = new HashSet<android.arch.b.b.b.a_2.d_2>(0);
        final android.arch.b.b.b.a_2 _infoConferenceInfoBean = new android.arch.b.b.b.a_2("ConferenceInfoBean", _columnsConferenceInfoBean, _foreignKeysConferenceInfoBean, _indicesConferenceInfoBean);
        final android.arch.b.b.b.a_2 _existingConferenceInfoBean = android.arch.b.b.b.a_2.a(_db, "ConferenceInfoBean");
        // Any difference between the expected and the actual table shape stops with
        // IllegalStateException rather than running against a mismatched table.
        if (! _infoConferenceInfoBean.equals(_existingConferenceInfoBean)) {
          throw new IllegalStateException("Migration didn't properly handle ConferenceInfoBean(com.calvovex.videoconference.dao.ConferenceInfoBean).\n"
                  + " Expected:\n" + _infoConferenceInfoBean + "\n"
                  + " Found:\n" + _existingConferenceInfoBean);
        }
      }
    }, "bda9de6d8b7de62446d0c03f600adbdc", "d426edc8355d930460530dc387a7ebe0");
    final android.arch.b.a.c_2.b_2 _sqliteConfig = android.arch.b.a.c_2.b_2.a(config.b)
        .a(config.c)
        .a(_openHelper)
        .a();
    final android.arch.b.a.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d_2 c() {
    // Lists ConferenceInfoBean as the table to track; a new table has to be named here too.
    return new android.arch.b.b.d_2(this, "ConferenceInfoBean");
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
