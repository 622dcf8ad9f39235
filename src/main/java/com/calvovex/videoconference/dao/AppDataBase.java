package com.calvovex.videoconference.dao;

import android.arch.b.b.f;

/**
 * Database with a single DAO; AppDataBase_Impl supplies the table schema and the DAO instance.
 */
public abstract class AppDataBase extends f {

    public abstract ConferenceInfoDao getConferenceInfoDao();
}
