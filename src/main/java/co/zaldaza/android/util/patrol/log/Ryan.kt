/*
 * Groups several PatrolServerLog entries under a single logs list.
 */
package co.zaldaza.android.util.patrol.log

data class Ryan(
    val logs: List<PatrolServerLog>
)
