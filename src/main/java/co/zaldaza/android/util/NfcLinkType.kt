/*
 * Lists NFC link kinds, matched by constant name against a link path segment.
 */
package co.zaldaza.android.util

enum class NfcLinkType(val desc : String) {
    patrol("순찰")
}
