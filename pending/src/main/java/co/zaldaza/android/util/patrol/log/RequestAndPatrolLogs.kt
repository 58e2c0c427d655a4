package co.zaldaza.android.util.patrol.log

/**
 * Groups one request with its patrol logs.
 */
data class RequestAndPatrolLogs(
    val request: Request,
    val patrolLogs: List<PatrolLog>
)
