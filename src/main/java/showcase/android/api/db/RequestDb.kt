/*
 * Room database that holds only the requests table, at schema version 1.
 */
package showcase.android.api.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [RequestRecord::class], version = 1, exportSchema = false)
abstract class RequestDb : RoomDatabase() {
    abstract fun requestDao(): RequestDao
}
