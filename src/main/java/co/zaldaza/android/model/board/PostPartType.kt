/*
 * Kinds of PostPart content: plain text, an image or a file.
 */
package co.zaldaza.android.model.board

enum class PostPartType {
    Text, Img, File
}
