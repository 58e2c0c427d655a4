/*
 * Declares how callers record patrol logs, end a patrol and gate log posting.
 */
package co.zaldaza.android.util.patrol.log

interface PDB {
    fun insertLogAndthrowLogsToServer(patolLog: PatrolLog, pId : Int)
    fun endPatrol(pId : Int, endPatrol: (() -> Unit)?)
    fun setCanCallPostLogs(value: Boolean)
}
