/*
 * Wraps one optional availability flag, which defaults to null when none is given.
 */
package co.zaldaza.android.model.patrol

data class PatrolServiceAvailable(
        val available: Boolean? = null
)
