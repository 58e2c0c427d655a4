/*
 * Five sound names; each constant's name() returns the lowercase text shown.
 */
package co.zaldaza.android.lib.webview

enum class SoundFileName {
    audio_hello, audio_bye, audio_done, audio_try_again, audio_ask_to_master
}
