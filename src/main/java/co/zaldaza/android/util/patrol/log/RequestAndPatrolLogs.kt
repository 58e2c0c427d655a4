/*
 * A Room query result joining one Request with every PatrolLog whose requestId matches.
 */
package co.zaldaza.android.util.patrol.log

import androidx.room.Embedded
import androidx.room.Relation

data class RequestAndPatrolLogs(
    @Embedded val request: Request,
    @Relation(parentColumn = "requestId", entityColumn = "requestId")
    val patrolLogs: List<PatrolLog>
)
