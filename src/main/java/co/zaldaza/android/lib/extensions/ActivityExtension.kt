/*
 * Extensions on Activity, Fragment and Context for status-bar styling, opening other apps, service
 * checks, toasts, alerts and action-bar buttons. Buttons are inflated by createActionBarBtn or
 * createActionBarImageBtn, then placed by addButtonToActionBar into a left or right LinearLayout
 * container found by id. Fragment variants search the fragment's own view, so they work only once
 * that view exists.
 */
package co.zaldaza.android.lib.extensions

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.zaldaza.android.R
import com.google.android.material.button.MaterialButton

/**
 * Lets content draw under a transparent status bar: LAYOUT_FULLSCREEN with LAYOUT_STABLE extends
 * the layout behind the bar, and LIGHT_STATUS_BAR requests dark icons; below Lollipop nothing
 * changes.
 */
fun Activity.setOverlapStatusBar() {
    window?.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            it.statusBarColor = Color.TRANSPARENT
            it.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
    }
}

/**
 * A value without "://" is taken as a package name and started through its launch intent; anything
 * else is sent as an ACTION_VIEW intent. If nothing can handle either, onFailure receives
 * openToStoreLink, which may be null.
 */
fun Context.openExternalApp(openToLink: String, openToStoreLink: String?, onFailure: (storeLink: String?) -> Unit) {

    val isLinkType = openToLink.contains("://")
    if (!isLinkType) {
        val launchIntent = packageManager.getLaunchIntentForPackage(openToLink)
        if (launchIntent != null) startActivity(launchIntent)
        else {
            onFailure(openToStoreLink)
        }
        return
    }


    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(openToLink))
    // MATCH_DEFAULT_ONLY counts only activities accepting the default category, so an empty result
    // goes to onFailure instead of startActivity.
    val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    if (list.isEmpty()) {
        onFailure(openToStoreLink)
    } else {
        startActivity(intent)
    }

}

/**
 * Returns true when a running service has exactly this class name, false when none does, and null
 * for a null name; the name must be fully qualified, since it is compared with className.
 */
fun Context.isRunningOf(serviceName: String?): Boolean? {
    if (serviceName == null) return null
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceName == service.service.className) {
            return true;
        }
    }
    return false;
}

fun Context.toast(content: String, isShort: Boolean = false) {
    Toast.makeText(this, content, if (!isShort) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

/**
 * Reads versionName of this app's own package and returns an empty string when it is unset.
 */
fun Activity.getAppVersion(): String {
    val packageManager: PackageManager = this.packageManager

    val packageName = this.packageName

    val versionName: String? = packageManager.getPackageInfo(packageName, 0).versionName

    return (versionName ?: "")
}

/**
 * Puts the backward-arrow button in the left container; returns null when that container is
 * missing.
 */
fun Activity.addBackButton(onClick: View.OnClickListener): MaterialButton? {
    return addButtonToActionBar(createActionBarBtn(this, R.mipmap.ic_backward_arrow_24_px, onClick = onClick), true)
}

fun Activity.addButtonToActionBar(btn: MaterialButton?, toLeft: Boolean = false): MaterialButton? {

    btn?.let {
        val flContainer = findViewById<LinearLayout?>(if (toLeft) R.id.actionBarLeftButtonContainer else R.id.actionBarRightuttonContainer)
        if (flContainer != null) {
            // Width grows with the label: for "Save", 4 * 20.px + 20.px gives five times 20.px,
            // while an icon-only button gets 40.px; height fills the container.
            val size = if (it.text.isNotEmpty()) (it.text.length * 20.px) + 20.px else 40.px
            flContainer.addView(it, LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT))
            return it
        }
    }
    return null
}

/**
 * Removes the button only from the container on the chosen side, so a button added to the other
 * side stays.
 */
fun Activity.deleteButtonToActionBar(btn: MaterialButton?, toLeft: Boolean = false) {
    btn?.let {
        val flContainer = findViewById<LinearLayout?>(if (toLeft) R.id.actionBarLeftButtonContainer else R.id.actionBarRightuttonContainer)
        flContainer?.removeView(it)
    }
}

/**
 * Unlike single-button removal, both lookups are used without a null check, so both container ids
 * must exist in the activity's layout.
 */
fun Activity.deleteAllButtonToActionBar() {
    findViewById<LinearLayout>(R.id.actionBarLeftButtonContainer).removeAllViews()
    findViewById<LinearLayout>(R.id.actionBarRightuttonContainer).removeAllViews()
}

/**
 * isOverlap = true applies the same transparent, draw-behind treatment as
 * Activity.setOverlapStatusBar; requireActivity throws when the fragment is not attached.
 */
fun Fragment.setStatusBar(isOverlap: Boolean) {

    if (isOverlap) {

        requireActivity().window?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.statusBarColor = Color.TRANSPARENT
                it.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }

    } else {

        setStatusBarColor(R.color.colorWhite)
        requireActivity().window?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.statusBarColor = Color.TRANSPARENT
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

    }

}


fun Fragment.addBackButton(onClick: View.OnClickListener): MaterialButton? {
    // The elvis return exits the whole function with null when the fragment has no context, before
    // any button is built.
    return addButtonToActionBar(createActionBarBtn(context
            ?: return null, R.mipmap.ic_backward_arrow_24_px, onClick = onClick), true)
}

fun Fragment.addWhiteBackButton(onClick: View.OnClickListener): MaterialButton? {
    return addButtonToActionBar(createActionBarBtn(context
            ?: return null, R.mipmap.ic_backward_arrow_24_px, iconTint = ContextCompat.getColor(context
        ?: return null, R.color.colorWhite), onClick = onClick), true)
}

fun Fragment.addButtonToActionBar(btn: MaterialButton?, toLeft: Boolean = false): MaterialButton? {
    btn?.let {
        val flContainer = view?.findViewById<LinearLayout?>(if (toLeft) R.id.actionBarLeftButtonContainer else R.id.actionBarRightuttonContainer)
        if (flContainer != null) {
            // Same width rule as the Activity version, except that an icon-only button gets 30.px.
            val size = if (it.text.isNotEmpty()) (it.text.length * 20.px) + 20.px else 30.px
            flContainer.addView(it, LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT))
            return it
        }
    }
    return null
}

/**
 * ImageButtons carry no label, so they always get a fixed 30.px width.
 */
fun Fragment.addButtonToActionBar(btn: ImageButton?, toLeft: Boolean = false): ImageButton? {
    btn?.let {
        val flContainer = view?.findViewById<LinearLayout?>(if (toLeft) R.id.actionBarLeftButtonContainer else R.id.actionBarRightuttonContainer)
        if (flContainer != null) {
            val size = 30.px
            flContainer.addView(btn, LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT))
            return btn
        }
    }
    return null
}

/**
 * The dot is inflated and returned even when the container is absent, in which case it has no
 * parent.
 */
fun Fragment.addReadDotToActionBar(toLeft: Boolean = false): View {
    val flContainer = view?.findViewById<LinearLayout?>(if (toLeft) R.id.actionBarLeftButtonContainer else R.id.actionBarRightuttonContainer)
    val readDot = LayoutInflater.from(context).inflate(R.layout.read_dot, null) as FrameLayout
    flContainer?.let {
        it.addView(readDot)
    }
    return readDot
}

/**
 * Applies only the non-null arguments and keeps the layout's values for the rest; returns null
 * when context is null. The button is inflated without a parent, so the caller supplies layout
 * params when adding it.
 */
fun createActionBarBtn(context: Context?, imageResId: Int? = null, text: String? = null, textColor: Int? = null, iconTint: Int? = null, rippleColor: Int? = null, backgroundTint: Int? = null, onClick: View.OnClickListener? = null, id: Int? = null): MaterialButton? {

    context?.let {
        val btn = LayoutInflater.from(context).inflate(R.layout.actionbar_button, null) as MaterialButton
        if (imageResId != null) btn.icon = ContextCompat.getDrawable(context, imageResId)
        if (text != null) btn.text = text
        if (textColor != null) btn.setTextColor(textColor)
        if (onClick != null) btn.setOnClickListener(onClick)
        if (iconTint != null) btn.iconTint = ColorStateList.valueOf(iconTint)
        if (rippleColor != null) btn.rippleColor = ColorStateList.valueOf(rippleColor)
        if (backgroundTint != null) btn.backgroundTintList = ColorStateList.valueOf(backgroundTint)
        if (id != null) btn.id = id
        return btn
    }

    return null
}

/**
 * Sets only the click listener and id on the inflated ImageButton; returns null when context is
 * null.
 */
fun createActionBarImageBtn(context: Context?, imageResId: Int? = null, text: String? = null, textColor: Int? = null, iconTint: Int? = null, rippleColor: Int? = null, backgroundTint: Int? = null, onClick: View.OnClickListener? = null, id: Int? = null): ImageButton? {

    context?.let {
        val btn = LayoutInflater.from(context).inflate(R.layout.actionbar_imgbutton, null) as ImageButton
        if (onClick != null) btn.setOnClickListener(onClick)
        if (id != null) btn.id = id
        return btn
    }

    return null
}

/**
 * True only when the fragment is added, not detached or being removed, and still has an activity
 * and a view.
 */
fun Fragment.isSafe(): Boolean = !(isRemoving || activity == null || isDetached || !isAdded || view == null)
fun Fragment.isNotSafe(): Boolean = !isSafe()

/**
 * Applies the color only on API 23 (M) and above; on older versions the call does nothing.
 */
fun Activity.setStatusBarColor(colorResId: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        window.statusBarColor = ContextCompat.getColor(this, colorResId)
    }
}

fun Fragment.setStatusBarColor(colorResId: Int) {
    activity?.let { it.setStatusBarColor(colorResId) }
}

/**
 * Shows a dialog with a fixed title and one button that only dismisses it, then returns false so
 * callers can use the call as a boolean result.
 */
fun Activity.WIPAlert(): Boolean {

    AlertDialog.Builder(this)
            .setTitle("해당 기능은 아파트 정식 입주 후 사용 가능합니다")
            .setPositiveButton("확인") { _, _ -> }
            .show()

    return false
}

fun Fragment.WIPAlert(): Boolean {

    // context!! throws when the fragment has no context, so this must be called only while it is
    // attached.
    AlertDialog.Builder(this.context!!)
            .setTitle("해당 기능은 아파트 정식 입주 후 사용 가능합니다")
            .setPositiveButton("확인") { _, _ -> }
            .show()

    return false
}
