/*
 * Plain holder pairing a location's name with its page URL.
 */
package co.zaldaza.android.model.crawling

import java.io.Serializable

class CoronaSite : Serializable {
    var location: String? = null
    var url: String? = null
}
