package co.zaldaza.android.view.webhome

/**
 * Names two host kinds, WebApp and Security, that carry no data.
 */
enum class WebAppHostType {
    WebApp,
    Security
}
