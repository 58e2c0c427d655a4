package co.zaldaza.android.model.etc

import co.zaldaza.android.model.crawling.DCPost
import java.io.Serializable

/**
 * The local government's notice board, with its latest crawled posts.
 */
class DcLocalGovBoard : Serializable {
    var name: String? = null
    /**
     * This may be null as well as empty, so a reader must handle both.
     */
    var posts: MutableList<DCPost>? = null
}
