/*
 * Three nullable strings for one layout entry, all null by default.
 */
package co.zaldaza.android.model.layout

data class LayoutContent(
        var title: String? = null,
        var imageUrl: String? = null,
        var link: String? = null
)
