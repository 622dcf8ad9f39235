package com.calvovex.videoconference.dao;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * The call-record database. One instance per process, opened on the application context; every
 * query runs on a worker thread.
 */
@Database(entities = {CallRecord.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public static synchronized AppDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = Room.databaseBuilder(ctx.getApplicationContext(), AppDatabase.class, "call_records.db").build();
        }
        return instance;
    }

    public abstract CallRecordDao callRecordDao();
}
