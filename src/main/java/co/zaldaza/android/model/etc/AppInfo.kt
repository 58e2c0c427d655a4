/*
 * Holds version bounds and store link; productIds has a private setter.
 */
package co.zaldaza.android.model.etc

class AppInfo {
    val latestVersion: String = ""
    val minVersion: String = ""
    val storeLink: String = ""
    var productIds: List<String>? = null
        private set

}
