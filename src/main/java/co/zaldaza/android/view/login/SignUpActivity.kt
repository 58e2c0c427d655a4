/*
 * Hosts the sign-up flow as a stack of fragments managed by FragNavController, starting from the
 * terms fragment. Fragments move forward through nextFragmentCalled, which pushes the next
 * fragment and sets the action bar title from SignUpFragment.title. Back pops one fragment and
 * restores the title, or finishes the activity at the root. sharedVM holds values shared between
 * steps, and goToP12FromNp4 fills it and then jumps back three fragments.
 */
package co.zaldaza.android.view.login

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.view.auth.sign_up.SignUpP1TermsFragment
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions

class SignUpActivity : AppCompatActivity(), FragNavController.RootFragmentListener,
    SignUpPhaseCallback {

    private lateinit var fragNavController: FragNavController
    /**
     * A new instance is created with each activity instance and is not written to the saved state
     * bundle.
     */
    var sharedVM: SharedVM = SharedVM()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorGray)
        setContentView(R.layout.activity_sign_up)

        val defaultOptions = FragNavTransactionOptions.newBuilder().customAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        ).build()

        // Passing savedInstanceState lets the controller restore the fragment stack saved in
        // onSaveInstanceState. The listener declares one root, supplied by getRootFragment.
        fragNavController =
            FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.fragment_container)
                .rootFragmentListener(this, 1)
                .rootFragment(getRootFragment(0))
                .defaultTransactionOptions(defaultOptions)
                .build()

        addBackButton {
            onBackPressed()
        }

        // Falls back to an empty title when the current fragment is not a SignUpFragment.
        findViewById<TextView>(R.id.actionBarTitle).text =
            (fragNavController.currentFrag as? SignUpFragment)?.title ?: ""
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragNavController.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        if (fragNavController.isRootFragment) {
            finish()
        } else {
            (fragNavController.currentFrag as? SignUpFragment)?.loadingView?.stop(true)
            fragNavController.popFragment()
            findViewById<TextView>(R.id.actionBarTitle).text =
                (fragNavController.currentFrag as? SignUpFragment)?.title ?: ""
        }
    }

    override fun nextFragmentCalled(fragment: Fragment) {
        // The title is set from the incoming fragment before it is pushed.
        findViewById<TextView>(R.id.actionBarTitle).text = (fragment as? SignUpFragment)?.title ?: ""
        fragNavController.pushFragment(fragment)
    }

    override fun getRootFragment(index: Int): Fragment {
        return SignUpP1TermsFragment()
    }


    fun goToP12FromNp4(
        aptName: String?,
        realName: String,
        nickName: String,
        passwd: String,
        marketingAgreement: Boolean,
        houseHolder: Boolean?,
        owner: Boolean?
    ) {
        sharedVM.aptName = aptName
        sharedVM.realName = realName
        sharedVM.nickName = nickName
        sharedVM.passwd = passwd
        sharedVM.marketingAgreement = marketingAgreement
        sharedVM.houseHolder = houseHolder
        sharedVM.owner = owner

        // Drops the top three fragments, for example going from a stack depth of five back to two.
        // The fragment that is then shown reads the stored values from sharedVM.
        fragNavController.popFragments(3)
    }

}
