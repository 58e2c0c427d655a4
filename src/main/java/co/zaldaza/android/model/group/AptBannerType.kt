/*
 * The two banner presentation kinds: an inline banner or a popup.
 */
package co.zaldaza.android.model.group

enum class AptBannerType {
    Banner,
    Popup
}
