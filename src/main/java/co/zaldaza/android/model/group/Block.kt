package co.zaldaza.android.model.group

import java.io.Serializable

/**
 * A building (동) of an apartment complex.
 */
class Block : Serializable {
    /**
     * Defaults to 0 and an empty name until the response fills them in.
     */
    var id: Int = 0
    var name: String = ""
}
