/*
 * Extends the PickImage library dialog so that the views with ids container and gallery fill the
 * dialog's width once the parent has inflated its layout. The build factory creates the dialog and
 * places the given PickSetup in the fragment arguments.
 */
package co.zaldaza.android.lib

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import co.zaldaza.android.R
import com.vansuita.pickimage.bundle.PickSetup
import com.vansuita.pickimage.dialog.PickImageDialog

class CustomPickImageDialog : PickImageDialog() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = super.onCreateView(inflater, container, savedInstanceState)?.also { v ->
        findAndStretch(v, R.id.container)
        // Runs only when the parent returns a view; otherwise null is returned unchanged.
        findAndStretch(v, R.id.gallery)
    }

    private fun findAndStretch(parent: View?, id: Int) {
        // If the id is not found the result is null and nothing is changed.
        parent?.findViewById<View>(id).let {
            if (it is View) it else null
        }.also {
            // Writing layoutParams back, rather than only editing them, makes the view request a
            // new layout with the new width.
            it?.layoutParams?.apply {
                width = LinearLayout.LayoutParams.MATCH_PARENT
            }.also { params ->
                it?.layoutParams = params
            }
        }
    }

    companion object {
        fun build(setup: PickSetup?): CustomPickImageDialog = CustomPickImageDialog().apply {
            arguments = Bundle().apply {
                // A null setup is stored as a null value under "SETUP_TAG".
                putSerializable("SETUP_TAG", setup)
            }
        }
    }
}
