/*
 * Stores patrol logs locally and posts them to the server as per-request batches on IO coroutines.
 * Once the log table reaches 12 rows, unassigned logs get a new request and all requests are
 * posted unless a post is pending; ids the server returns are then deleted. Ending a patrol groups
 * leftover logs, posts everything, clears requests on success and runs the callback.
 */
package co.zaldaza.android.util.patrol.log

import android.content.Context
import co.zaldaza.android.api.APIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging

class PatrolDB(val c: Context) : PDB {
    val log: KLogger = KotlinLogging.logger {}

    val context : Context = c
    /**
     * Cleared while a post from insertLogAndthrowLogsToServer is pending and set again in its
     * callback, so logs added meanwhile are stored but wait for a later post.
     */
    private var canCallPostLogs = true
    private val api: APIManager by lazy {
        APIManager(context = context)
    }

    override fun insertLogAndthrowLogsToServer(patolLog: PatrolLog, pId : Int) {
        val db = AppDatabase.getInstance(context) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            //1. Insert Patrol Log and Request if needed.
            val requests = db.dao().insertLogAndGetRequests(patolLog, pId) ?: return@launch

            //2. Send Request and Delete.
            if(canCallPostLogs) {
                canCallPostLogs = false
                api.postLogs(convertToLogs(requests)) { rp ->
                    canCallPostLogs = true
                    if (rp.isSuccess) {
                        val result = rp.result?.content
                        val successes: Set<String>? = result?.ids
                        val failures: Set<String>? = result?.failRequestIds
                        // Accepted and failed ids are both removed; ids {a,b} and failures {b,c}
                        // give {a,b,c}, and a missing list counts as empty.
                        val set = (successes ?: setOf()) union (failures ?: setOf())
                        val dB = db.dao()
                        // At most 200 ids per delete keeps each IN list bounded; 450 ids run as
                        // deletes of 200, 200 and 50.
                        for (chunk in set.chunked(200)) {
                            dB.deleteRequest(chunk.toSet())
                        }
                    }
                }
            }
        }
    }

    /**
     * getAllRequests first files unassigned logs under a new request for pId, so logs below the
     * 12-row threshold are still sent.
     */
    override fun endPatrol(pId: Int,  endPatrol: (() -> Unit)?) {
        val db = AppDatabase.getInstance(context) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            //1. Insert requests to "requests".
            val requests = db.dao().getAllRequests(pId)
            if (requests == null) {
                endPatrol?.invoke()
                return@launch
            }

            //2. Send Request and Delete.
            if (requests.isNotEmpty()) {
                val logs = convertToLogs(requests)
                // The requests are deleted once the server took them, and kept for a later send
                // when the post failed; then the end callback runs.
                api.postLogs(logs) { rp ->
                    if (rp.isSuccess) db.dao().deleteAllRequest()
                    endPatrol?.invoke()
                }
            }
            else {
                endPatrol?.invoke()
            }
        }
    }

    override fun setCanCallPostLogs(value: Boolean) {
        canCallPostLogs = value
    }

    private fun convertToLogs(lowLogs: List<RequestAndPatrolLogs>): List<PatrolServerLog> {
        // The join gives one row per log, each carrying its whole request: one batch per request.
        return lowLogs.distinctBy { it.request.requestId }.map{
            PatrolServerLog(requestId = it.request.requestId, patrolId = it.request.patrolId, distance = getTotalDistance(it.patrolLogs), logs = it.patrolLogs)
        }
    }

    private fun getTotalDistance(items : List<PatrolLog>): Float {
        val iterator = items.iterator()
        // Sums distances between consecutive logs' locations: A,B,C gives d(A,B)+d(B,C), and zero
        // or one log gives 0.
        return generateSequence {
            if (iterator.hasNext()) iterator.next() else null
        }.zipWithNext { a, b -> a.location().distanceTo(b.location()) }.toList().sum()
    }
}
