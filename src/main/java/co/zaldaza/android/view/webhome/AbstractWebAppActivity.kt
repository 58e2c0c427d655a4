package co.zaldaza.android.view.webhome

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.lib.LocationService.PatrolActions
import co.zaldaza.android.lib.webview.GeneralResult
import co.zaldaza.android.lib.webview.PatrolStartDTO
import co.zaldaza.android.lib.webview.WebBridgeManager
import co.zaldaza.android.model.etc.ImgPickerOpenType
import co.zaldaza.android.view.more.BottomSheetType

import com.google.zxing.integration.android.IntentIntegrator

/**
 * An activity whose web page calls the app through WebBridgeManager: the members below are what
 * the bridge hands the page's commands and events to.
 */
abstract class AbstractWebAppActivity : AppCompatActivity() {

    /** The bridge and callback id of the QR scan under way (WebBridgeManager, DeviceUse "QRReader"). */
    var qrScan: Pair<WebBridgeManager, String>? = null

    abstract fun showErrorViews()

    abstract fun hideErrorViews()

    abstract fun startImgPicker(type: ImgPickerOpenType)

    abstract fun startLoad()

    abstract fun setVisibleBottomNavigation(visibility: Boolean)

    abstract fun moveScene(args: String)

    abstract fun controlBottomSheet(type: BottomSheetType, title: String, des: String)

    abstract fun handlePatrol(patrolDTO: PatrolStartDTO?, type: PatrolActions, spotId: Long?)

    abstract fun SignUpCompleted(id: String, pw: String)

    /** The page's ScreenClose. */
    open fun callFinish() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanned text goes back to the page; a cancelled scan answers a failure.
        if (requestCode == IntentIntegrator.REQUEST_CODE) qrScan?.let { (bridge, callbackId) ->
            qrScan = null
            val contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents
            // A cancelled scan has null contents: a failure with an empty string.
            bridge.willCallBackToWebView(WebBridgeManager.CallBackDTO(callbackId, contents != null, false, GeneralResult(contents ?: "")))
        }
    }
}
