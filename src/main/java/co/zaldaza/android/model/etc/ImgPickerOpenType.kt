/*
 * Picker modes: camera only, or at most one or ten images.
 */
package co.zaldaza.android.model.etc

enum class ImgPickerOpenType {
    OnlyCamera, MaxOne, MaxTen
}
