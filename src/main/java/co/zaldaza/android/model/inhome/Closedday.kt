package co.zaldaza.android.model.inhome

import java.io.Serializable
import java.util.Date

/**
 * A day a market closes; expected marks a closure not yet confirmed.
 */
class Closedday : Serializable {
    /**
     * Defaults to the moment of construction until deserialization sets it.
     */
    var date: Date = Date()
    var expected: Boolean = false
}
