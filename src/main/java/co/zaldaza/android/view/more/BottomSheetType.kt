/*
 * Chooses the second button's label and dial target in JalBottomSheet.
 */
package co.zaldaza.android.view.more

enum class BottomSheetType {
    Contract,
    NotContracted
}
