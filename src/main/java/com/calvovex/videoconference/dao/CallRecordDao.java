/*
 * Room data access for call_record; Room generates the implementation, and each method is meant
 * for a worker thread, as AppDatabase requires.
 */
package com.calvovex.videoconference.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface CallRecordDao {

    /** Newest first: createTime is "yyyy-MM-dd HH:mm:ss", which sorts as text. */
    @Query("SELECT * FROM call_record ORDER BY createTime DESC")
    List<CallRecord> getAll();

    @Insert
    void insert(CallRecord record);

    @Update
    void update(CallRecord record);

    /**
     * Changes only the status column; an id with no row updates nothing.
     */
    @Query("UPDATE call_record SET status = :status WHERE id = :id")
    void updateStatus(String id, String status);
}
