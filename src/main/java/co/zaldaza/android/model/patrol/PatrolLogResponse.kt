/*
 * Response model holding two nullable id sets that only the class itself can assign.
 */
package co.zaldaza.android.model.patrol

class PatrolLogResponse{
    var ids: Set<String>? = null
        private set
    var failRequestIds: Set<String>? = null
        private set
}
