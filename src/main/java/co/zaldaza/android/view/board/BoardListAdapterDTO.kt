/*
 * Serializable row entry for BoardListAdapter: a post or board, tagged with its ObjectType.
 */
package co.zaldaza.android.view.board

import co.zaldaza.android.model.ObjectType
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.Post

import java.io.Serializable

class BoardListAdapterDTO(val post: Post?, val board: Board?, val type: ObjectType): Serializable
