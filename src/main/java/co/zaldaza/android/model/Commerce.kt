package co.zaldaza.android.model

import java.io.Serializable

/**
 * A commerce service; ready ones open their link, the others are shown as coming.
 */
class Commerce : Serializable {
    var name: String? = null
    var vendorName: String? = null
    var desc: String? = null
    var buttonText: String? = null
    var labelText: String? = null
    var bgImageURL: String? = null
    var link: String? = null
    /**
     * False unless the response sets it, so a service without the flag is shown as coming.
     */
    var ready: Boolean = false
}
