/*
 * One serializable piece of post content, with its kind, data, file name and URL.
 */
package co.zaldaza.android.model.board

import java.io.Serializable

class PostPart(type: PostPartType, var data: String?, var fileName: String?, var fileUrl: String?) :
    Serializable {

    var type: PostPartType? = type
}
