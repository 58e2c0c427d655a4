/*
 * Stores one recorded patrol position as a Room row in patrol_logs, tied to a Request through
 * requestId, and rebuilds it as a Location.
 */
package co.zaldaza.android.util.patrol.log

import android.location.Location
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonFormat
import java.util.Date

@Entity(tableName = "patrol_logs")
data class PatrolLog(
    var requestId: Long?,
    var patrolId: Int,
    var lat: Double,
    var lng: Double,
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    var createdAt: Date
) {
    /**
     * Zero lets Room assign the id on insert; the column is named logId.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "logId")
    var patrolLogId: Long = 0
    fun location(): Location {
        // Only latitude and longitude are set on the returned Location.
        return Location("dummyprovider").apply {
            latitude = lat
            longitude = lng
        }
    }
}
