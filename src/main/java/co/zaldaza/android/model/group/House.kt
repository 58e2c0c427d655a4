package co.zaldaza.android.model.group

import java.io.Serializable

/**
 * A unit (호) of a block.
 */
class House : Serializable {
    /**
     * Defaults to 0 and an empty name until the response fills them in.
     */
    var id: Int = 0
    var name: String = ""
}
