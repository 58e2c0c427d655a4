/*
 * Stand-in for com.ncapdevi.fragnav.FragNavTransactionOptions (FragNav), which the registry does not serve: only
 * the members the app calls. The animations of a push (enter, exit) and of a pop (popEnter, popExit).
 */
package com.ncapdevi.fragnav

class FragNavTransactionOptions private constructor(
    val enterAnimation: Int,
    val exitAnimation: Int,
    val popEnterAnimation: Int,
    val popExitAnimation: Int
) {
    class Builder internal constructor() {
        private var animations = IntArray(4)

        fun customAnimations(enter: Int, exit: Int, popEnter: Int, popExit: Int) = apply {
            animations = intArrayOf(enter, exit, popEnter, popExit)
        }

        fun build() = FragNavTransactionOptions(animations[0], animations[1], animations[2], animations[3])
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
