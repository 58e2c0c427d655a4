package co.zaldaza.android.model.inhome

import java.util.Date

/**
 * A past broadcast of the apartment; its link is a web page, so its type is not "Post".
 */
class Broadcast(
    override val boardItemTitle: String? = null,
    override val boardItemId: Int? = null,
    override val boardItemMoreId: String? = null,
    override val boardItemLink: String? = null,
    override val boardItemType: String? = "Broadcast",
    override val boardItemWriteDate: Date? = null
) : BoardItemSummary
