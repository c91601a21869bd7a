/*
 * Room DAO for the log table, with generated insert, limited select and delete methods. Two
 * wrappers turn any thrown database error into a null result or a silent no-op.
 */
package app.logdb;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.miderex.sdk.db.entity.LogEntity;

import java.util.List;

@Dao
public abstract class LogDao {

    /**
     * An entity whose primary key already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(LogEntity logs);

    @Query("SELECT * FROM log LIMIT :limit")
    @Transaction
    public abstract List<LogEntity> queryRecentLogs(int limit);

    @Delete
    public abstract void delete(LogEntity log);

    /**
     * Returns null rather than an empty list when the query throws, so callers must check for
     * null.
     */
    public final List<LogEntity> getRecentLogs(int num) {
        try {
            return queryRecentLogs(num);
        } catch (Throwable e) {
            return null;
        }
    }

    public final void deleteSafe(LogEntity log) {
        try {
            delete(log);
        } catch (Throwable e) {
            // Failures are ignored.
        }
    }
}
