/*
 * Host-side contract through which a sign-up step passes the next fragment to show.
 */
package co.zaldaza.android.view.login

import androidx.fragment.app.Fragment

interface SignUpPhaseCallback {
    fun nextFragmentCalled(fragment : Fragment)
}
