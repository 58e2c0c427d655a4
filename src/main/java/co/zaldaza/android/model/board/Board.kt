/*
 * Serializable board model. Type, name and description come from the constructor. Id, aptId, order
 * and the level fields start at 0 and have private setters, so only this class can assign them.
 * The can-flags are freely writable, and categories and posts start as empty mutable lists.
 */
package co.zaldaza.android.model.board

import java.io.Serializable

class Board(type: String = "", val name: String = "", val description: String = "") : Serializable {

    var id: Int = 0
        private set

    var aptId: Int = 0
        private set

    var type: String = type

    var mgmtBoardManagerLvl: Int = 0
        private set

    var mgmtBoardResidentLvl: Int = 0
        private set

    var order: Int = 0
        private set

    var pushManagerLvl: Int = 0
        private set

    var pushResidentLvl: Int = 0
        private set

    var topManagerLvl: Int = 0
        private set

    var topResidentLvl: Int = 0
        private set

    var canBlock: Boolean = false
    var canDelete: Boolean = false
    var canPost: Boolean = false
    var canPush: Boolean = false
    var canTop: Boolean = false

    /**
     * Initialized to Active and declared val, so it has no setter.
     */
    val status: BoardStatus = BoardStatus.Active

    val categories: ArrayList<PostCategory> = arrayListOf()

    val posts: ArrayList<Post> = arrayListOf()

}
