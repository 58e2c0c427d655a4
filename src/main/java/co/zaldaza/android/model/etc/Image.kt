/*
 * Mutable image reference with path, full path and file name, defaulting empty.
 */
package co.zaldaza.android.model.etc

class Image  {
    var path: String = ""
    var fullPath: String = ""
    var fileName: String = ""
}
