package com.alvavex.svenbenny.mibkit.db;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;

public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase INSTANCE;

    public abstract DaoAccess userDao();

    public static synchronized AppDatabase getAppDataBase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "analytics-database").build();
        }
        return INSTANCE;
    }
}
