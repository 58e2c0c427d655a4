/*
 * Hosts the flow for adding a house on a FragNavController stack inside fragment_container, with a
 * new AuthRegisterFragment as the root. Child steps move forward through nextFragmentCalled, which
 * pushes the given fragment. The back button pops one step, or finishes the activity when the root
 * is showing. The controller receives the saved Bundle both in onCreate and in
 * onSaveInstanceState, which lets the stack be restored when the activity is recreated.
 */
package co.zaldaza.android.view.auth

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.view.login.SignUpFragment
import co.zaldaza.android.view.login.SignUpPhaseCallback
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions

class AuthRegisterActivity : AppCompatActivity(),
    SignUpPhaseCallback, FragNavController.RootFragmentListener {

    private var fragNavController: FragNavController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_register)

        val defaultOptions = FragNavTransactionOptions
            .newBuilder()
            .customAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            .build()

        // savedInstanceState is handed to the builder so a stack saved in onSaveInstanceState can
        // be restored. rootFragmentListener with a count of 1 declares a single root, which
        // getRootFragment supplies.
        fragNavController = FragNavController.newBuilder(savedInstanceState,
            supportFragmentManager,
            R.id.fragment_container)
            .rootFragmentListener(this, 1)
            .rootFragment(getRootFragment(0))
            .defaultTransactionOptions(defaultOptions)
            .build()

        addBackButton {
            this@AuthRegisterActivity.onBackPressed()
        }
        findViewById<TextView>(R.id.actionBarTitle).text = "단지 추가"
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without this call the controller's stack would not be written into outState, and the
        // builder in onCreate would have nothing to restore.
        fragNavController?.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        if (fragNavController?.isRootFragment == true) {
            finish()
        } else {
            // Before popping, a SignUpFragment on top has its loading overlay stopped so it does
            // not stay on screen after that step is removed; any other fragment type is popped
            // without this step.
            val fragment = fragNavController?.currentFrag as? SignUpFragment
            fragment?.loadingView?.stop(true)
            this.fragNavController?.popFragment()
        }
    }

    override fun nextFragmentCalled(fragment: Fragment) {
        // Steps call this to go forward, for example AuthRegisterFragment pushing the apartment
        // search fragment.
        fragNavController?.pushFragment(fragment)
    }

    /**
     * The index is ignored; every root request yields a fresh AuthRegisterFragment.
     */
    override fun getRootFragment(index: Int): Fragment = AuthRegisterFragment()
}
