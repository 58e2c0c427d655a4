package co.zaldaza.android.model.inhome

import java.io.Serializable
import java.util.Date

/**
 * BoardItem summary
 *
 *  boardItemTitle: String?,
 *  boardItemId: Int?,
 *  boardItemMoreId: String?,
 *  boardItemLink: String?
 *  boardItemType: String,
 * boardItemWriteDate: Date?
 */
interface BoardItemSummary : Serializable {
    /**
     * Every property is nullable, including boardItemType even though the KDoc lists it as a
     * non-null String, so implementers may leave any field unset and callers must null-check each
     * one.
     */
    val boardItemTitle: String?
    val boardItemId: Int?
    val boardItemMoreId: String?
    val boardItemLink: String?
    val boardItemType: String?
    val boardItemWriteDate: Date?
}
