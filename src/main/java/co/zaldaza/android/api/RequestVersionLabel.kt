/*
 * Lazily builds the text VERSION= followed by the given version when invoked.
 */
package co.zaldaza.android.api

internal class RequestVersionLabel(
        private val version: String
) : () -> Any? {
    override fun invoke(): Any? {
        return "VERSION=$version"
    }
}
