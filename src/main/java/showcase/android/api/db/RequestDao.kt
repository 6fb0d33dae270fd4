/*
 * Room data-access interface for the requests table: insert returns the generated row id, update
 * and delete match rows by primary key, and count tallies the rows of one type.
 */
package showcase.android.api.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
interface RequestDao {

    /**
     * ABORT makes an insert with a clashing primary key throw instead of replacing the existing
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(request: RequestRecord): Long

    @Update
    fun update(request: RequestRecord)

    @Delete
    fun delete(request: RequestRecord)

    @Query("SELECT * FROM requests ORDER BY id")
    fun getAll(): List<RequestRecord>

    @Query("SELECT COUNT(id) FROM requests where type = :type")
    fun count(type: String): Int

}
