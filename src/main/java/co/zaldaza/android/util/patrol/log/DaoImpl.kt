package co.zaldaza.android.util.patrol.log

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface DaoImpl {

    @Query("SELECT count(*) FROM patrol_logs")
    fun getCount() : Int

    /**
     * Inner join drops requests that no log references, and logs whose requestId is still null.
     */
    @Query("SELECT * FROM patrol_logs INNER JOIN requests ON patrol_logs.requestId = requests.requestId")
    fun getAllRequest() : List<RequestAndPatrolLogs>

    @Query("DELETE FROM requests")
    fun deleteAllRequest()

    @Query("SELECT * FROM patrol_logs WHERE requestId IS NULL ORDER BY logId ASC")
    fun getAllWithRequestIdIsNull() : List<PatrolLog>

    @Query("DELETE FROM requests where requestId in (:requestIdList)")
    fun deleteRequest(requestIdList : Set<String>) : Int

    @Query("DELETE FROM patrol_logs")
    fun deleteAll()

    @Insert
    fun insertRequest(request: Request): Long

    @Insert
    fun insert(log: PatrolLog)

    @Update
    fun update(vararg logs: PatrolLog)

    /**
     * Every log without a request is attached to the newly inserted request, using the row id Room
     * returns from the insert.
     */
    fun updateLogsWithRequest(request : Request) : List<RequestAndPatrolLogs> {
        // Insert Request
        val requestId = insertRequest(request)

        // Update Patrol Logs.
        val logs = getAllWithRequestIdIsNull()
        for (log in logs) {
            log.requestId = requestId
        }
        update(*logs.toTypedArray())

        // Get Current Requests.
        return getAllRequest()
    }

    fun getAllRequests(pId : Int) : List<RequestAndPatrolLogs> {
        // Get All Logs With No RequestId.
        val logsWithNoInRequest = getAllWithRequestIdIsNull()

        // Insert a request if there are logs without one.
        if (logsWithNoInRequest.isNotEmpty()) {
            // Create new Requests
            val request = insertRequest(Request(patrolId = pId))

            // Update RequestId in logs.
            for (log in logsWithNoInRequest) {
                log.requestId = request
            }
            update(*logsWithNoInRequest.toTypedArray())
        }

        // Get Current Requests.
        return getAllRequest()
    }

    /**
     * Returns null until the table holds at least 12 logs; from then on every insert creates a
     * request for the unassigned logs.
     */
    fun insertLogAndGetRequests(log : PatrolLog, pId : Int) : List<RequestAndPatrolLogs>? {
        // Insert Patrol Log.
        insert(log)

        // Count Logs.
        val count = getCount()

        // If there needs a request, insert it or return null.
        if (count >= 12) {
            // Create new Requests
            val request = insertRequest(Request(patrolId = pId))

            // Update RequestId in logs.
            val logs = getAllWithRequestIdIsNull()
            // With no unassigned logs the request is still inserted but left without logs, and the
            // join hides it.
            for (log in logs) {
                log.requestId = request
            }
            update(*logs.toTypedArray())

            // Get Current Requests.
            return getAllRequest()
        }
        else {
            return null
        }
    }

    fun insertLogAndCount(log : PatrolLog) : Int {
        // Insert Patrol Log.
        insert(log)
        // Count Logs.
        return getCount()
    }
}
