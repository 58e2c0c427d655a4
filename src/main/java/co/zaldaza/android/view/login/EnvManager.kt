package co.zaldaza.android.view.login

import android.app.Activity
import android.content.Intent
import android.view.View
import co.zaldaza.android.util.ChangeEnvActivity

/**
 * The hidden server-environment switch: a long press on the trigger view runs the action given to
 * setDidOnLongPress, and showDialog opens ChangeEnvActivity for a result under
 * ResetPasswordActivity.REQUESTCODE.
 */
class EnvManager(trigger: View, private val activity: Activity) {

    /**
     * Null until set; a long press then does nothing.
     */
    private var longPressAction: (() -> Unit)? = null

    init {
        trigger.setOnLongClickListener {
            longPressAction?.invoke()
            // True consumes the long press, so no click follows it.
            true
        }
    }

    fun setDidOnLongPress(action: () -> Unit) {
        longPressAction = action
    }

    fun showDialog() {
        // The result comes to the given activity's onActivityResult under that request code.
        activity.startActivityForResult(Intent(activity, ChangeEnvActivity::class.java), ResetPasswordActivity.REQUESTCODE)
    }
}
