/*
 * Closed set of five singleton periods, each exposing a nameForAPI string identical to its object
 * name.
 */
package co.zaldaza.android.model.etc

/**
 * Being sealed lets a when over the periods be exhaustive without else.
 */
sealed class HotPostPeriod {
    abstract val nameForAPI: String
    object Daily: HotPostPeriod() {
        override val nameForAPI: String get() = "Daily"
    }
    object Weekly: HotPostPeriod() {
        override val nameForAPI: String get() = "Weekly"
    }
    object Monthly: HotPostPeriod() {
        override val nameForAPI: String get() = "Monthly"
    }
    object Yearly: HotPostPeriod() {
        override val nameForAPI: String get() = "Yearly"
    }
    object All: HotPostPeriod() {
        override val nameForAPI: String get() = "All"
    }
}
