/*
 * A Room row in requests; its generated requestId groups PatrolLog rows.
 */
package co.zaldaza.android.util.patrol.log

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "requests")
data class Request(var patrolId: Int) {
    @PrimaryKey(autoGenerate = true)
    var requestId: Long = 0
}
