/*
 * String constants for apartment type values, held in an interface's companion object.
 */
package co.zaldaza.android.model.group

interface AptType {
    companion object {
        const val Commerce = "Commerce"
        const val Dummy = "Dummy"
        const val Real = "Real"
        const val Test = "Test"
    }
}
