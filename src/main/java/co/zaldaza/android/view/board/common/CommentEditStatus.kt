/*
 * Three plain constants, WriteComment, WriteRRReply and EditComment, with no data or behaviour.
 */
package co.zaldaza.android.view.board.common

enum class CommentEditStatus { WriteComment, WriteRRReply, EditComment }
