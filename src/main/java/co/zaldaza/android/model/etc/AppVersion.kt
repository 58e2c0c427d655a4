/*
 * Immutable value holding an update link, minimum version and current version, all nullable.
 */
package co.zaldaza.android.model.etc

data class AppVersion(val updateLink: String?, val minVer: String?, val curVer: String?)
