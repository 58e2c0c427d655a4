/*
 * Stand-in for com.ncapdevi.fragnav.FragNavController (FragNav), which the registry does not serve and was built on
 * the old support library: only the members the app calls, on androidx. One stack of fragments in a container:
 * a push detaches the top and adds the new one, a pop removes the top and attaches the one below; the stack is
 * kept over recreation through onSaveInstanceState and the builder's saved state.
 */
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import java.util.UUID

class FragNavController private constructor(builder: Builder) {

    interface RootFragmentListener {
        fun getRootFragment(index: Int): Fragment
    }

    private val fragmentManager = builder.fragmentManager
    private val containerId = builder.containerId
    private val options = builder.options
    private val stack = ArrayList<String>()

    init {
        val saved = builder.savedInstanceState?.getStringArrayList(STACK)
        if (saved != null) {
            stack.addAll(saved)
        } else {
            val root = builder.rootFragment ?: builder.rootFragmentListener?.getRootFragment(0)
            if (root != null) pushFragment(root)
        }
    }

    val isRootFragment: Boolean
        get() = stack.size <= 1

    val currentFrag: Fragment?
        get() = stack.lastOrNull()?.let { fragmentManager.findFragmentByTag(it) }

    fun pushFragment(fragment: Fragment) {
        val tag = UUID.randomUUID().toString()
        transaction(push = true) {
            currentFrag?.let { detach(it) }
            add(containerId, fragment, tag)
        }
        stack.add(tag)
    }

    fun popFragment() = popFragments(1)

    /** Pops up to [count] fragments; the root stays. */
    fun popFragments(count: Int) {
        // At the root, or with a count below 1, this does nothing; FragNav instead throws
        // UnsupportedOperationException in both cases.
        val popped = (1..count.coerceAtMost(stack.size - 1)).mapNotNull { fragmentManager.findFragmentByTag(stack.removeAt(stack.size - 1)) }
        if (popped.isEmpty()) return
        transaction(push = false) {
            popped.forEach { remove(it) }
            currentFrag?.let { attach(it) }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArrayList(STACK, ArrayList(stack))
    }

    private fun transaction(push: Boolean, block: FragmentTransaction.() -> Unit) {
        fragmentManager.beginTransaction().apply {
            options?.let { if (push) setCustomAnimations(it.enterAnimation, it.exitAnimation) else setCustomAnimations(it.popEnterAnimation, it.popExitAnimation) }
            block()
        }.commitNow()
    }

    class Builder internal constructor(
        internal val savedInstanceState: Bundle?,
        internal val fragmentManager: FragmentManager,
        internal val containerId: Int
    ) {
        internal var rootFragmentListener: RootFragmentListener? = null
        internal var rootFragment: Fragment? = null
        internal var options: FragNavTransactionOptions? = null

        /** This stand-in keeps one stack, so only root 0 is asked for. */
        fun rootFragmentListener(listener: RootFragmentListener, numberOfTabs: Int) = apply { rootFragmentListener = listener }

        fun rootFragment(fragment: Fragment) = apply { rootFragment = fragment }

        fun defaultTransactionOptions(options: FragNavTransactionOptions) = apply { this.options = options }

        fun build() = FragNavController(this)
    }

    companion object {
        private const val STACK = "com.ncapdevi.fragnav.stack"

        @JvmStatic
        fun newBuilder(savedInstanceState: Bundle?, fragmentManager: FragmentManager, containerId: Int) =
            Builder(savedInstanceState, fragmentManager, containerId)
    }
}
