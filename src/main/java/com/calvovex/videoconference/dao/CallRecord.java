/*
 * Room entity for the call_record table, one row per call keyed by id; Room reads and writes each
 * column through the getter and setter pairs below.
 */
package com.calvovex.videoconference.dao;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * One incoming call. status: "3" rang and not answered, "2" refused (or the power key), "1"
 * answered (kept in the call_status preference only). password is the caller's room number.
 */
@Entity(tableName = "call_record")
public class CallRecord {

    @PrimaryKey
    @NonNull
    private String id = "";
    private String password;
    /**
     * CallRecordDao.getAll orders rows by this text, so newest-first only holds while every value
     * keeps the fixed-width "yyyy-MM-dd HH:mm:ss" form.
     */
    private String createTime;
    private String updateTime;
    private String status;
    private String remark;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
