/*
 * Tells the market row callback which tap target was used: detail, call or navigation.
 */
package co.zaldaza.android.view.home

enum class MarketBtnType {
    Detail, Call, Navi
}
