/*
 * A WebChromeClient that mirrors page load progress into an optional progress bar and answers a
 * page's JavaScript confirm, geolocation and microphone requests through dialogs or runtime
 * permission checks on the held activity. File requests first ask for storage and camera
 * permission. They then open either the host's image picker or a system chooser, and the chosen
 * files come back through onActivityResult and fileSelectorCallback. uploadMessage is the state
 * these paths share: it holds the single pending page callback, each path answers it once and then
 * clears it, and the host activity must forward its results for that to happen. Pop-up windows are
 * added to the original WebView's parent and removed from it when closed.
 */
package co.zaldaza.android.lib.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import co.zaldaza.android.model.etc.ImgPickerOpenType
import co.zaldaza.android.util.PhotoActivity
import co.zaldaza.android.view.webhome.AbstractWebAppActivity

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest as DexterPermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.vansuita.pickimage.bundle.PickSetup
import com.vansuita.pickimage.dialog.PickImageDialog

class ChromeClient(var progressBar: ProgressBar?, var activity: Activity?) : WebChromeClient() {
    /**
     * The page's pending file callback. It is set by onShowFileChooser or openFileChooser and
     * cleared after one answer; a null answer tells the page nothing was chosen, so its file input
     * can be used again.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * The parent that onCreateWindow added the latest pop-up to. Only one is recorded, so a second
     * pop-up replaces the first.
     */
    var webViewLayout: ViewGroup? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        progressBar?.progress = newProgress
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Returning false leaves the dialog to WebView's default handling; that also happens when
        // there is no activity or it is finishing.
        if (result == null) return false
        // The lambda yields Unit, never null, so the elvis branch fires only when activity itself
        // is null.
        activity?.let { activity ->
            if (activity.isFinishing) return false
        } ?: return false

        // The dialog cannot be cancelled, so the page's blocked confirm() always ends through OK
        // (confirm) or cancel (cancel).
        activity?.let { activity ->
            AlertDialog.Builder(activity)
                .setTitle("알림")
                .setMessage(message)
                .setPositiveButton(
                    android.R.string.ok,
                    DialogInterface.OnClickListener { dialog, which -> result.confirm() })
                .setNegativeButton(
                    android.R.string.cancel,
                    DialogInterface.OnClickListener { dialog, wich -> result.cancel() })
                .setCancelable(false)
                .create()
                .show()
        }

        // True tells WebView that this dialog will answer the JsResult.
        return true;
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        if (callback == null) return
        val currentActivity = activity
        // Denies without retaining, so the next request from the page asks again.
        if (currentActivity == null || currentActivity.isFinishing) {
            callback.invoke(origin, false, false)
            return
        }

        // The third invoke argument is false, so WebView does not remember the choice and every
        // request shows this dialog.
        AlertDialog.Builder(currentActivity)
            .setTitle("알림")
            .setMessage("${origin ?: ""} 에서 현재 위치 정보를 사용하려고 합니다. 허용하시겠습니까?")
            .setPositiveButton(
                android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which -> callback.invoke(origin, true, false) })
            .setNegativeButton(
                android.R.string.cancel,
                DialogInterface.OnClickListener { dialog, which -> callback.invoke(origin, false, false) })
            .setCancelable(false)
            .create()
            .show()
    }


    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // Double check that we don't have any existing callbacks
        uploadMessage?.onReceiveValue(null)
        uploadMessage = filePathCallback
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null && report.areAllPermissionsGranted()) {
                        // multiple is always true here; the image path ignores it and reads
                        // fileChooserParams.mode instead.
                        popupPicker(fileChooserParams.acceptTypes, true, fileChooserParams)
                    } else {
                        // Denied: the page gets no file, and its file input works again.
                        uploadMessage?.onReceiveValue(null)
                        uploadMessage = null
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<DexterPermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // The pending callback is answered with null here, before the permission
                    // request continues.
                    Toast.makeText(activity, "사진 첨부를 위해 권한을 허용해주세요.", Toast.LENGTH_SHORT).show()
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null

                    token?.continuePermissionRequest()
                }
            })
            .withErrorListener { error: DexterError? ->
                Toast.makeText(activity, "권한 관련 오류입니다 앱을 다시 실행해주세요.", Toast.LENGTH_SHORT).show()
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
            .check()
        // True keeps filePathCallback with this client, so the page waits until uploadMessage is
        // answered.
        return true
    }

    fun popupPicker(types: Array<String>, multiple: Boolean, fileChooserParams: FileChooserParams) {

        //이미지만 받아올 때 설정
        if (types.isNotEmpty() && types[0]=="image/*"){
            typeIsImage(fileChooserParams)
        }
        else{
            var intentList = ArrayList<Intent>()

            val filesIntent = Intent(Intent.ACTION_GET_CONTENT)
            if (types.isEmpty() || types[0] == "*/*" || types[0] == "") {
                filesIntent.type = "*/*"
            } else {
                if (types.size == 1) {
                    filesIntent.type = types[0]
                } else {
                    filesIntent.type = "*/*"
                    filesIntent.putExtra(Intent.EXTRA_MIME_TYPES, types)
                }
            }

            filesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, filesIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "파일을 선택하세요.")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
            // The result returns to the activity under SHOW_FILE_CHOOSER, and the activity must
            // pass it on to onActivityResult.
            activity?.startActivityForResult(chooserIntent, SHOW_FILE_CHOOSER)
        }
    }

    /**
     * Answers the page once and then forgets the callback, so later calls do nothing.
     */
    fun fileSelectorCallback(params: Array<Uri>?) {
        uploadMessage?.onReceiveValue(params)
        uploadMessage = null
    }

    /**
     * Answers the chooser started under SHOW_FILE_CHOOSER or OPEN_FILE_CHOOSER; the host activity
     * hands its results on here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != SHOW_FILE_CHOOSER && requestCode != OPEN_FILE_CHOOSER) return
        // A multi-file pick arrives as clipData (three files give three URIs); otherwise the
        // single data URI is wrapped; with neither, the value is null.
        val uris = data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } } ?: data?.data?.let { arrayOf(it) }
        // Any result other than RESULT_OK answers null, even when data holds URIs.
        fileSelectorCallback(if (resultCode == Activity.RESULT_OK) uris else null)
    }

    /**
     * Older single-file entry point. It wraps the one-Uri callback so it can share the array-based
     * uploadMessage path.
     */
    override fun openFileChooser(
        uploadMsg: ValueCallback<Uri>,
        acceptType: String,
        capture: String,
    ) {
        // The chooser's result comes back through fileSelectorCallback: its first file answers the page.
        uploadMessage = ValueCallback { uploadMsg.onReceiveValue(it?.firstOrNull()) }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // acceptType is not read; this chooser always asks for images.
        intent.type = "image/*"
        activity!!.startActivityForResult(
                Intent.createChooser(intent, "File Chooser"),
                OPEN_FILE_CHOOSER)
    }

    /**
     * Logs the message, its line and its source; returning super's value leaves the default
     * console handling unchanged.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d(
            "MyApplication", consoleMessage?.message() + " -- From line " +
                    consoleMessage?.lineNumber() + " of " +
                    consoleMessage?.sourceId()
        )
        return super.onConsoleMessage(consoleMessage)
    }

    /**
     * A capture request opens the camera. Otherwise the request mode chooses between a picker
     * limited to ten images and one limited to a single image.
     */
    private fun typeIsImage(fileChooserParams: FileChooserParams){
        if (fileChooserParams.isCaptureEnabled){
            // lgPhone capture
            if (Build.BRAND.toString().lowercase() == "lge"){
                val intent = Intent(activity, PhotoActivity::class.java)
                activity?.startActivityForResult(intent, 3939)
                return
            }
            (activity as? AbstractWebAppActivity)?.startImgPicker(ImgPickerOpenType.OnlyCamera)
        }else{
            if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE){
                (activity as? AbstractWebAppActivity)?.startImgPicker(ImgPickerOpenType.MaxTen)
            }else if (fileChooserParams.mode == FileChooserParams.MODE_OPEN){
                (activity as? AbstractWebAppActivity)?.startImgPicker(ImgPickerOpenType.MaxOne)
            }
        }

    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Only the first requested resource is examined; a null request or resource list gives an
        // empty string and falls through to super.
        val permission = request?.resources?.get(0) ?: ""

        // Only audio capture is checked through Dexter; every other resource goes to the default
        // handling, which denies it.
        if (permission==PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.RECORD_AUDIO)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report != null && report.areAllPermissionsGranted()) {
                            // Grants every resource the page asked for, once RECORD_AUDIO is held.
                            request?.grant(request.resources)
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<DexterPermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        token?.continuePermissionRequest()
                    }
                })
                .withErrorListener { error: DexterError? ->
                    Toast.makeText(activity, "권한 관련 오류입니다 앱을 다시 실행해주세요.", Toast.LENGTH_SHORT).show()

                }
                .check()
        else super.onPermissionRequest(request)
    }


    override fun onCreateWindow(
            view: WebView, isDialog: Boolean, isUserGesture:
            Boolean, resultMsg: Message
    ): Boolean {
        // The pop-up reuses the opener's clients, including this ChromeClient, so its progress,
        // dialogs and file requests share this instance's state.
        val newWebView = WebView(view.context)
        newWebView.settings.javaScriptEnabled = true
        newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        newWebView.settings.setSupportMultipleWindows(true)
        newWebView.layoutParams = view.layoutParams
        newWebView.webViewClient = view.webViewClient
        newWebView.webChromeClient = view.webChromeClient
        val webViewLayout = view.parent as ViewGroup
        // Added as the last child of the opener's parent, with the opener's layout params.
        webViewLayout.addView(newWebView)
        this.webViewLayout = webViewLayout
        // The transport hands the new WebView back to the requesting WebView; it must be set
        // before sendToTarget delivers the message.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        super.onCloseWindow(window)
        // Removes the pop-up from the recorded parent. Clearing the field afterwards makes a
        // second close do nothing.
        webViewLayout?.removeView(window)
        webViewLayout = null
    }

    /**
     * A PickImageDialog bound to a ChromeClient so that a cancelled pick can still answer the
     * page.
     */
    class DisposablePickImageDialog(val chromeClient: ChromeClient) : PickImageDialog() {
        /**
         * Stores the PickSetup under "SETUP_TAG" in the fragment arguments and returns this, so it
         * can be chained after construction.
         */
        fun setup(setup: PickSetup?): DisposablePickImageDialog {
            val args = Bundle()
            args.putSerializable("SETUP_TAG", setup)
            arguments = args
            return this
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // A cancel under request code 99 answers the page with null through
            // fileSelectorCallback.
            if (requestCode == 99) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    chromeClient.fileSelectorCallback(null)
                }
            }
        }
    }
}

/**
 * Request codes that onActivityResult accepts; they must not clash with other request codes the
 * host activity uses.
 */
const val OPEN_FILE_CHOOSER = 41
const val SHOW_FILE_CHOOSER = 50
