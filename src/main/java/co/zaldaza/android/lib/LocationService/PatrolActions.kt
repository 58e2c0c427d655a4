/*
 * Action names that LocationService compares with each incoming Intent's action.
 */
package co.zaldaza.android.lib.LocationService

enum class PatrolActions {
    Start, Checkin, Stop
}
