/*
 * Declares the Room database and hands out its one conference-info DAO.
 */
package com.calvovex.videoconference.dao;

import android.arch.persistence.room.RoomDatabase;

public abstract class AppDataBase extends RoomDatabase {

    public abstract ConferenceInfoDao getConferenceInfoDao();
}
