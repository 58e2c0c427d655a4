package co.zaldaza.android.navigation

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator

/**
 * The bottom tabs' navigator (<keep_state_fragment> in nav_graph): a tab's fragment is made once,
 * then hidden and shown again, so each tab keeps its state; a hidden tab is paused and resumes when it
 * is shown again (BoardContainerFragment acts on every resume). It is the primary navigation fragment
 * while shown; only the first tab enters the back stack, so back leaves from any tab.
 */
@Navigator.Name("keep_state_fragment")
class KeepStateNavigator(
    private val context: Context,
    private val manager: FragmentManager,
    private val containerId: Int
) : FragmentNavigator(context, manager, containerId) {

    override fun navigate(
        destination: Destination,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: Navigator.Extras?
    ): NavDestination? {
        val tag = destination.id.toString()
        val current = manager.primaryNavigationFragment
        val transaction = manager.beginTransaction()
        // Capping the current tab at STARTED pauses it while it is hidden, without destroying its
        // view.
        current?.let { transaction.hide(it).setMaxLifecycle(it, Lifecycle.State.STARTED) }
        // The tag is the destination id, so a tab that was seen before is found and shown again.
        // args apply only when the fragment is first made.
        val fragment = manager.findFragmentByTag(tag)?.also { transaction.show(it) }
            ?: manager.fragmentFactory.instantiate(context.classLoader, destination.className).also {
                it.arguments = args
                transaction.add(containerId, it, tag)
            }
        transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        transaction.setPrimaryNavigationFragment(fragment)
        transaction.setReorderingAllowed(true)
        // commitNow updates primaryNavigationFragment before the next navigate reads it as the
        // current tab.
        transaction.commitNow()
        // Only the very first navigation returns its destination, so only it enters the back
        // stack. Later tab switches return null.
        return if (current == null) destination else null
    }
}
