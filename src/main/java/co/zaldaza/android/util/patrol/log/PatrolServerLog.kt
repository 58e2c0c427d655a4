/*
 * Pairs one request's PatrolLog rows with its patrol id and distance.
 */
package co.zaldaza.android.util.patrol.log

data class PatrolServerLog(
    val requestId: Long,
    val patrolId: Int,
    val distance: Float,
    val logs: List<PatrolLog>
)
