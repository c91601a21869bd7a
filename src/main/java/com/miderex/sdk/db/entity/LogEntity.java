package com.miderex.sdk.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One queued record of the log table: the kind it is uploaded under (url), its JSON block and when it was made.
 */
@Entity(tableName = "log")
public class LogEntity {

    /**
     * An id of 0 lets Room generate the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String url;

    public String block;

    /**
     * Milliseconds since the epoch, taken when the object is built.
     */
    public long time = System.currentTimeMillis();

    public LogEntity(String url, String block) {
        this.url = url;
        this.block = block;
    }
}
