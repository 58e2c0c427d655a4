/*
 * A shared function object that does nothing when invoked.
 */
package co.zaldaza.android.api

internal object APIManagerLogNoOp : () -> Unit {
    override fun invoke() {}
}
