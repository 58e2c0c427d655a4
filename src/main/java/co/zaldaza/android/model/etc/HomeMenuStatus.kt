/*
 * Visibility states for a home menu; HomeMenu defaults to Hidden.
 */
package co.zaldaza.android.model.etc

enum class HomeMenuStatus {
    Hidden,
    NoUse,
    Preparing,
    Enabled
}
