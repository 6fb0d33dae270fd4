/*
 * Row type for the requests table; a null id lets Room generate the key on insert.
 */
package showcase.android.api.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "requests")
data class RequestRecord(
        @PrimaryKey(autoGenerate = true)
        var id: Long?,
        var type: String,
        var url: String,
        var body: String,
        var authorizationHeader: String?,
        var contentType: String?,
        var attempts: Int

)
