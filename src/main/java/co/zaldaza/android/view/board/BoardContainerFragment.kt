/*
 * Hosts the board screens in a nested navigation host and, on every resume, pops that inner back
 * stack to the board list when DeepLinkUtil.shouldReplaceBoardPostFragment is set.
 */
package co.zaldaza.android.view.board

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController

import co.zaldaza.android.R
import co.zaldaza.android.util.DeepLinkUtil

class BoardContainerFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_board_container, container, false)
    }

    override fun onResume() {
        super.onResume()
        navigate()
    }

    /**
     * Walks from the nav host to its first child, then to that child's last child; the !! calls
     * throw if the nav host is absent, and empty lists yield null.
     */
    val currentFragment: Fragment?
        get() = fragmentManager!!.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.getOrNull(0)?.childFragmentManager?.fragments?.lastOrNull()
    private val subNavController: NavController?
        get() = currentFragment?.findNavController()

    private fun navigate() {
        if (DeepLinkUtil.shouldReplaceBoardPostFragment) {
            if (currentFragment is BoardListFragment) return

            subNavController?.popBackStack(R.id.boardList, false)
        }
    }

}
