package com.miderex.sdk.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.logdb.LogDao;
import com.miderex.sdk.db.entity.LogEntity;

/**
 * The SDK's Room database: the log table of records waiting for upload.
 */
@Database(entities = {LogEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;

    public abstract LogDao logDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an activity. The
                    // volatile double check builds one instance per process.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "vpn_sdk.db").build();
                }
            }
        }
        return instance;
    }
}
