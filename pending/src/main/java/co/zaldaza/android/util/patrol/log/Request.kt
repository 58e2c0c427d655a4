package co.zaldaza.android.util.patrol.log

data class Request(var patrolId: Int) {
    /**
     * Defaults to zero until a value is assigned after construction.
     */
    var requestId: Long = 0
}
