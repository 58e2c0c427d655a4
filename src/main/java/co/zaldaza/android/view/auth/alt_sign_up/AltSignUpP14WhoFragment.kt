/*
 * Asks whether the resident is the household head and whether they own the house, then either
 * registers the house at once or passes everything on to the info step. onCreate fills apt, block,
 * house and the flags from the previous step's arguments. The two radio groups are read by child
 * position, with the first option meaning yes. Their state is saved to the activity's sharedVM in
 * onPause and put back in onResume, so the answers survive leaving and returning to this screen.
 * addMode decides the button's label and action.
 */
package co.zaldaza.android.view.auth.alt_sign_up

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.model.group.Block
import co.zaldaza.android.model.group.House
import co.zaldaza.android.view.auth.sign_up.SignUpNP4InfoFragment
import co.zaldaza.android.view.login.SignUpActivity
import co.zaldaza.android.view.login.SignUpFragment
import co.zaldaza.android.view.SplashActivity

import kotlinx.android.synthetic.main.fragment_alt_sign_up_p14_who.*

class AltSignUpP14WhoFragment : SignUpFragment() {

    override var title = "입주민등록"

    // These are filled only from the arguments in onCreate, and the button handler reads apt,
    // block and house, so all three must be supplied.
    lateinit var apt: Apt
    lateinit var block: Block
    lateinit var house: House
    // These stay false until the button is pressed, when checkHouseHolderAndOwner sets them from
    // the radio groups.
    var houseHolder = false
    var owner = false
    var marketingAgreement = false
    var addMode = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            apt = it.getSerializable("apt") as Apt
            block = it.getSerializable("block") as Block
            house = it.getSerializable("house") as House
            marketingAgreement = it.getBoolean("marketingAgreement", false)
            addMode = it.getBoolean("addMode", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_alt_sign_up_p14_who, container, false)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        signUpBtn.text = if (addMode) "완료" else "다음"
        signUpBtn.setOnClickListener {
            // This runs first so both branches below use the answers checked at the moment of the
            // tap.
            checkHouseHolderAndOwner()
            if (addMode) {
                loadingView.start()
                // Only the house id and the two answers vary here; the second argument is always
                // false.
                api.addHouse(house.id, false, owner, houseHolder) {
                    // When isNotSafe() is true, the callback returns before touching the loading
                    // view or the context.
                    if (isNotSafe()) return@addHouse
                    loadingView.stop()
                    if (it.isSuccess) {
                        // On success the task is cleared and SplashActivity starts as its new
                        // root, so the sign-up screens leave the back stack.
                        startActivity(Intent(context, SplashActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    } else {
                        api.basicErrorHandling(context!!, it)
                    }
                }
            } else {

                signUpPhaseCallback.nextFragmentCalled(SignUpNP4InfoFragment().apply {
                    arguments = Bundle().apply {
                        // Only names and the house id are passed on, not the apt, block and house
                        // objects; authorized is fixed to false on this path.
                        putSerializable("aptName", apt.name)
                        putSerializable("houseId", house.id)
                        putSerializable("blockName", block.name)
                        putSerializable("houseName", house.name)
                        putSerializable("authorized", false)
                        putSerializable("marketingAgreement", this@AltSignUpP14WhoFragment.marketingAgreement)
                        putSerializable("houseHolder", this@AltSignUpP14WhoFragment.houseHolder)
                        putSerializable("owner", this@AltSignUpP14WhoFragment.owner)
                    }
                })
            }


        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? SignUpActivity)?.sharedVM?.houseHolder?.let { selected ->
            radioGroup.check(if(selected) R.id.first else R.id.second)
        }
        (activity as? SignUpActivity)?.sharedVM?.owner?.let { selected ->
            radioGroup2.check(if(selected) R.id.third else R.id.fourth)
        }
    }

    override fun onPause() {
        super.onPause()
        // Keep the current choices so they can be restored in onResume
        (activity as? SignUpActivity)?.sharedVM?.houseHolder = selectedHouse() == 0
        (activity as? SignUpActivity)?.sharedVM?.owner = selectedOwner() == 0
    }

    // Example: if the second button of radioGroup is checked, selectedHouse() returns 1, so
    // houseHolder becomes false; the first button gives 0 and true.
    private fun checkHouseHolderAndOwner(){
        houseHolder = selectedHouse() == 0
        owner = selectedOwner() == 0
    }

    // Index of the checked button in radioGroup (0 = first option)
    private fun selectedHouse(): Int {
        // The checked id is turned into its button view and then into that view's position among
        // radioGroup's children, so the result follows layout order, not the id.
        val houseHolderRadioButtonID: Int = radioGroup.checkedRadioButtonId
        val btnSelector: View =
            radioGroup.findViewById(houseHolderRadioButtonID)
        return radioGroup.indexOfChild(btnSelector)
    }

    // Index of the checked button in radioGroup2 (0 = first option)
    private fun selectedOwner(): Int {
        // This uses the same lookup as selectedHouse, applied to radioGroup2, so index 0 sets
        // owner to true.
        val ownerRadioButtonID: Int = radioGroup2.checkedRadioButtonId
        val btnSelector: View =
            radioGroup2.findViewById(ownerRadioButtonID)
        return radioGroup2.indexOfChild(btnSelector)
    }
}
