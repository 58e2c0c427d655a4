/*
 * Connects a web page running in a WebView to the native Android app in both directions. The page
 * calls callNativeApp with a callbackId, a category, an action and JSON args. handleCategory sends
 * each call by category to handleCommand, handleGetData or handleOnEvent, which act through the
 * host AbstractWebAppActivity (or the home fragment) and return a CallBackDTO.
 * willCallBackToWebView serializes that DTO with the shared Jackson mapper and hands it to
 * window.saldaInterface.nativeCallback, so the page can match the reply to its callbackId.
 * Handlers that cannot answer at once return null, and logout and the location permission request
 * reply from their own callbacks. The Native Callback methods push events such as lifecycle
 * changes, GPS state and back presses into the page through
 * window.saldaInterface.executeJavascript.
 */
package co.zaldaza.android.lib.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.zaldaza.android.App
import co.zaldaza.android.AppStatus
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LocationService.LocationService
import co.zaldaza.android.lib.LocationService.PatrolActions
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.getAppVersion
import co.zaldaza.android.lib.extensions.isRunningOf
import co.zaldaza.android.lib.extensions.openExternalApp
import co.zaldaza.android.lib.extensions.toast
import co.zaldaza.android.util.QrCaptureActivity
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.auth.AuthListActivity
import co.zaldaza.android.view.board.common.BoardActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.home.AlertNaviActivity
import co.zaldaza.android.view.home.MoveActivity
import co.zaldaza.android.view.home.VoteActivity
import co.zaldaza.android.view.home.marketdetail.MarketDetailActivity
import co.zaldaza.android.view.home.web.HomeWebFragment
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.more.BottomSheetType
import co.zaldaza.android.view.notification.NotificationActivity
import co.zaldaza.android.view.webhome.AbstractWebAppActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType
import com.fasterxml.jackson.core.type.TypeReference
import com.google.zxing.integration.android.IntentIntegrator
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import java.io.Serializable
import org.apache.commons.text.StringEscapeUtils
import org.json.JSONObject

/**
 * @param activity implement AbstractWebAppActivity. AbstractWebAppActivity는 Bridge 호출을 필요로하는 객체 및 콜백을 구현해야합니다.
 * @param webView activity에서 사용하는 webView객체
 * @param homeWebFragment HOME에서 생성된 webView객체
 *
 */

class WebBridgeManager(val activity:AbstractWebAppActivity, val webView: WebView, val homeWebFragment: HomeWebFragment?) {
    /**
     * Reply envelope sent to the page. callbackId must echo the id the page sent so the page can
     * pair the reply with its request. isSuccess tells whether the bridge handled the call, and
     * args carries the payload: a result object, an empty string or null. keepCallback is true
     * only in startEvent's fallback reply; every other reply sets it false.
     */
    data class CallBackDTO<T>(val callbackId:String, val isSuccess:Boolean, val keepCallback:Boolean, val args:T):Serializable
    // region lazy params
    private val api:APIManager by lazy {APIManager(activity)}
    /**
     * Both api and pref are built from the activity on first use, so creating the bridge does not
     * touch preferences or the network.
     */
    private val pref:AppPref by lazy {AppPref(activity)}
    // endregion


    //region JAVASCRIPT CALLBACK
    fun callNativeApp(callbackId: String, category: String, action: String, args: String){
        // Each handler throws on bad input: a Jackson parse error, invalid JSON in JSONObject, an
        // unknown enum name in valueOf, or a !! on a missing field. This catch turns any such
        // exception into a failure reply for the same callbackId, so the page still gets an
        // answer.
        try {
            val willCallBackToWebView = handleCategory(callbackId, category, action, args)
            // A null result means the handler has replied already, will reply from an async
            // callback, or sends no reply from this class.
            if (willCallBackToWebView != null) {
                this.willCallBackToWebView(willCallBackToWebView)
            }
        }catch (e: Exception){
            val errorDto = GeneralResult("알 수 없는 에러 발생 ${e.localizedMessage}")
            this.willCallBackToWebView(CallBackDTO(callbackId, false, false, errorDto))
        }

    }

    /**
     * Categories are matched by exact, case-sensitive comparison with the WebBridgeCategory enum
     * names. Any other string gets an immediate failure reply instead of an exception.
     */
    private fun handleCategory(callbackId: String, category: String, action: String, args: String): CallBackDTO<Any?>? {
        return when {
            category == WebBridgeCategory.Command.name -> {
                handleCommand(callbackId, action, args)
            }
            category == WebBridgeCategory.GetData.name -> {
                handleGetData(callbackId, action, args)
            }
            category == WebBridgeCategory.OnEvent.name -> {
                handleOnEvent(callbackId, action, args)
            }
            else -> {
                CallBackDTO(callbackId, false, false, GeneralResult("일치하는 Category가 없습니다."))
            }
        }
    }

    /**
     * Handles events the page reports to the app. Patrol events and ChangeAuth answer at once.
     * Logout and LocationPermission return null and answer later from callbacks. SignUpCompleted
     * returns null and sends no reply from here.
     */
    private fun handleOnEvent(callbackId: String, action: String, args: String): CallBackDTO<Any?>?{
        return when{
            action == OnEventActionType.PatrolStart.name -> {
                // PatrolStart passes the whole parsed DTO. Check-in passes only spotId, and Stop
                // passes neither, matching handlePatrol's (dto, action, spotId) parameters.
                val obj = mapper.readValue(args, object : TypeReference<PatrolStartDTO>(){})
                activity.handlePatrol(obj, PatrolActions.Start,null)
                CallBackDTO(callbackId, true, false, null)
            }
            action == OnEventActionType.PatrolSpotCheckIn.name -> {
                val obj = mapper.readValue(args, object : TypeReference<PatrolSpotCheckinDTO>(){})
                activity.handlePatrol(null,PatrolActions.Checkin, obj.spotId)
                CallBackDTO(callbackId, true, false, null)
            }
            action == OnEventActionType.PatrolStop.name -> {
                activity.handlePatrol(null, PatrolActions.Stop,null)
                CallBackDTO(callbackId, true, false, null)
            }
            action == OnEventActionType.Logout.name -> {
                // The logout API answers asynchronously. The branch returns null and both outcomes
                // reply from inside this callback.
                api.logout { result ->
                    if(!result.isSuccess){
                        willCallBackToWebView(CallBackDTO(callbackId,false, false, GeneralResult("API")))
                    }
                    else{
                        // Clears the stored user, access token and ignored-popup state only after
                        // the server confirms logout. A failed call leaves local login data
                        // intact.
                        AppPref(activity).remove(PrefKeys.me)
                        AppPref(activity).remove(PrefKeys.accessToken)
                        AppPref(activity).remove(PrefKeys.ignoredPopup)

                        AnalyticsWebInterface(activity).logEvent("logout")
                        AnalyticsManager(activity).initialize()

                        // The success reply is sent before LoginActivity starts. CLEAR_TASK with
                        // NEW_TASK then removes every existing activity, including this bridge's
                        // host, from the task.
                        willCallBackToWebView(CallBackDTO(callbackId, true, false, ""))
                        val i = Intent(activity, LoginActivity::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(i)
                    }
                }
                null
            }
            action == OnEventActionType.ChangeAuth.name -> {
                val obj = mapper.readValue(args, object : TypeReference<ChangeAuthDTO>() {})
                // A ChangeAuth payload without a user is rejected before anything is stored or
                // restarted.
                val user = obj.user ?: return CallBackDTO(callbackId,false, false, GeneralResult("user is null"))
                pref.putObj(PrefKeys.me,user)

                // The apt value joins id and name with an underscore, e.g. aptId 12 and aptName
                // "A" give "12_A".
                AnalyticsWebInterface(activity).logEvent("account_action", mapOf("type" to "AuthChange", "apt" to "${obj.aptId}_${obj.aptName}"))
                AnalyticsManager(activity).initialize()

                // Restarts the app flow at SplashActivity in a fresh task so screens read the
                // newly stored user. ignoreAuthList is forwarded from the page unchanged.
                val i = Intent(activity, SplashActivity::class.java)
                i.putExtra("ignoreAuthList", obj.ignoreAuthList)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(i)
                activity.finish()
                // The reply is queued on the UI thread while the activity is already finishing.
                CallBackDTO(callbackId, true, false, "")
            }
            action == OnEventActionType.LocationPermission.name -> {
                val fine = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                val coarse = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)

                // If either fine or coarse location is missing, the user is asked, and the reply
                // comes later from the permission listener. Only when both are granted does the
                // page get an immediate GeneralBoolResult(true).
                if(fine != PackageManager.PERMISSION_GRANTED || coarse != PackageManager.PERMISSION_GRANTED){
                    willCheckLocationPermissionAndRequestToUser(activity, callbackId)
                    null
                }
                else{
                    val result = GeneralBoolResult(true)
                    CallBackDTO(callbackId, true, false, result)
                }

            }

            action == OnEventActionType.Test.name -> {
                val obj = mapper.readValue(args, object : TypeReference<BridgeTestDTO>() {})
                // Only an explicit true shows the bottom sheet. False or a missing isOn just
                // returns success.
                if(obj.isOn == true){
                    activity.controlBottomSheet(BottomSheetType.NotContracted, "⌛️\n지금은 승인중\n일부 기능만 사용할 수 있어요.", "상세설명이 은근히 길다면 어떻게 될까요 잘나올까요 궁금하네요 .")
                }
                CallBackDTO(callbackId, true, false, "")
            }
            action == OnEventActionType.SignUpCompleted.name -> {
                val obj = mapper.readValue(args, object : TypeReference<SignUpCompletedDTO>() {})
                // Both id and password must be present. Each missing field gets its own failure
                // message, checked in the order id then password.
                if(obj.id == null){
                    return CallBackDTO(callbackId,false, false, GeneralResult("id is Null"))
                }
                if(obj.password == null){
                    return CallBackDTO(callbackId,false, false, GeneralResult("pw is Null"))
                }
                val id = obj.id!!
                val pw = obj.password!!
                // The credentials are handed to the activity, and the branch returns null, so no
                // reply is sent from this class.
                activity.SignUpCompleted(id, pw)
                null
            }
            else -> {
                return CallBackDTO(callbackId,false, false, GeneralResult("일치하는 Action이 없습니다"))
            }
        }
    }

    /**
     * Handles commands from the page. Actions are compared with ActionType names in order, and the
     * first match wins. Most branches reply at once. The QR reader returns null, and ScreenOpen's
     * result comes from startActivity.
     */
    private fun handleCommand(callbackId: String, action: String, args: String): CallBackDTO<Any?>? {
        return if(action == ActionType.PlaySound.name) {
            // A missing or unknown fileName makes SoundFileName.valueOf inside playSound throw,
            // and callNativeApp turns that into a failure reply.
            val fileName = JSONObject(args).optString("fileName")
            playSound(callbackId, fileName)
        } else if(action == ActionType.ScreenOpen.name) {
            // openType "move" passes the raw args straight to moveScene. Any other openType, or
            // none, is routed through startActivity by screenName.
            if(JSONObject(args).optString("openType") == "move") {
                activity.moveScene(args)
                CallBackDTO(callbackId, true, false, "")
            } else {
                val screenName = JSONObject(args).optString("screenName")
                startActivity(callbackId, screenName, args)
            }
        }
        else if(action == ActionType.OpenSetting.name) {
            // Opens the system app-details settings page for this package, for example so the user
            // can change permissions there.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.applicationContext.packageName, null)
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            CallBackDTO(callbackId, true, false, "")
        } else if(action == ActionType.Refresh.name) {
            // A bridge created with a home fragment reloads that fragment. Otherwise the host
            // activity reloads.
            if (homeWebFragment != null) {
                homeWebFragment!!.startLoad()
            } else {
                activity.startLoad()
            }
            CallBackDTO(callbackId, true, false, "")
        } else if(action == ActionType.DeviceUse.name){
            if (JSONObject(args).optString("type") == "QRReader"){
                // Builds a ZXing scan intent that uses QrCaptureActivity, with orientation
                // unlocked.
                val qrReader = IntentIntegrator(this.activity)
                qrReader.setCaptureActivity(QrCaptureActivity::class.java)
                qrReader.setOrientationLocked(false)
                val intent = qrReader.createScanIntent()
                intent.putExtra("jsCallbackId", callbackId)
                // The callbackId is stored both as an intent extra and, with this bridge, in
                // activity.qrScan. No reply is sent here, so the branch returns null.
                activity.qrScan = this to callbackId
                this.activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE)
                null
            }
            else{
                // DeviceUse types other than "QRReader" get a failure reply with an empty payload.
                CallBackDTO(callbackId ,false, false, "")
            }
        } else if(action == ActionType.Toast.name) {
            val text = JSONObject(args).optString("text")
            Toast.makeText(this.activity, text, Toast.LENGTH_SHORT).show()
            CallBackDTO(callbackId, true, false, "")
        } else if(action == ActionType.ScreenClose.name) {
            activity.callFinish()
            CallBackDTO(callbackId, true, false, "")
        }
        else if(action == ActionType.OpenExternalApp.name){
            val obj = mapper.readValue(args, object : TypeReference<ExternalAppArg>() {})
            // appLink is required. storeLink may be null and is passed through as is.
            if(obj.appLink  == null){
                return CallBackDTO(callbackId,false, false, GeneralResult("appLink is null"))
            }
            val appLink = obj.appLink!!
            val storeLink = obj.storeLink
            activity.openExternalApp(appLink, storeLink){ packageName ->
                if (packageName == null) {
                    activity.toast("앱 스토어로 이동할 수 없어요.", true)
                } else {
                    Toast.makeText(activity, "앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}")))
                }

            }
            // Success is reported once openExternalApp has been called, whichever way its callback
            // goes.
            CallBackDTO(callbackId,true, false, "")
        }
        else if(action == ActionType.SetVisibleBottomNavi.name){
            val obj = mapper.readValue(args, object : TypeReference<SetVisibleBottomNaviArg>() {})
            activity.setVisibleBottomNavigation(obj.isVisible)
            CallBackDTO(callbackId,true, false, "")
        }
        else {
            CallBackDTO(callbackId, false, false, GeneralResult("일치하는 Action이 없습니다"))
        }
    }

    /**
     * Answers data queries from the page. Unlike the other handlers it never returns null. Values
     * other than App info are sent as strings inside GeneralResult, e.g. "true", "false" or "63".
     */
    private fun handleGetData(callbackId: String, action: String, args: String): CallBackDTO<Any?> {
        //앱 정보
        return if(action == GetDataActionType.App.name) {
            // The platform string is fixed. version comes from the getAppVersion extension.
            val platform = "android_google"
            val version = activity.getAppVersion()
            val dto = AppInfo(platform, version)
            CallBackDTO(callbackId, true, false, dto)
        } else if(action == GetDataActionType.IsBackground.name) {
            // If the application is not an App instance, the safe cast yields null, null never
            // equals BACKGROUND, and the page gets "false".
            val isBackground = (activity.application as? App)?.appStatus == AppStatus.BACKGROUND
            CallBackDTO(callbackId, true, false, GeneralResult(isBackground.toString()))
        } else if(action == GetDataActionType.IsPatrolling.name) {
            // A null from isRunningOf counts as not patrolling.
            val isRunning = activity.isRunningOf(LocationService::class.qualifiedName) ?: false
            CallBackDTO(callbackId, true, false, GeneralResult(isRunning.toString()))
        }
        else if(action == GetDataActionType.StatusBarHeight.name){
            var result = 0
            // Looks up the system dimension status_bar_height by name. If it is not found,
            // getIdentifier returns 0 and the reply is "0"; otherwise the size is in pixels.
            val resourceId =
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId)
            }
            CallBackDTO(callbackId, true, false, GeneralResult(result.toString()))
        }
        else {
            CallBackDTO(callbackId, false, false, GeneralResult("GetData의 일치하는 Action이 없습니다"))
        }
    }

    /**
     * Maps a SoundFileName to its raw resource and starts a MediaPlayer for it. The player is not
     * kept, so the sound cannot be stopped from here.
     */
    private fun playSound(callbackId: String, fileName: String):CallBackDTO<Any?> {
        return when (SoundFileName.valueOf(fileName)) {
            SoundFileName.audio_hello -> {
                MediaPlayer.create(activity, R.raw.audio_hello).start()
                CallBackDTO(callbackId, true, false, "")
            }
            SoundFileName.audio_bye -> {
                MediaPlayer.create(activity, R.raw.audio_bye).start()
                CallBackDTO(callbackId,true, false, "")
            }
            SoundFileName.audio_done -> {
                MediaPlayer.create(activity, R.raw.audio_done).start()
                CallBackDTO(callbackId,true, false, "")
            }
            SoundFileName.audio_try_again -> {
                MediaPlayer.create(activity, R.raw.audio_try_again).start()
                CallBackDTO(callbackId,true, false, "")
            }
            SoundFileName.audio_ask_to_master -> {
                MediaPlayer.create(activity, R.raw.audio_ask_to_master).start()
                CallBackDTO(callbackId,true, false, "")
            }
            else -> {
                CallBackDTO(callbackId,false, false, "")
            }
        }
    }

    /**
     * Opens a native screen by ViewName. Most branches only build an Intent, which the shared tail
     * starts before replying with success. Web screens and BottomSheet return early, and errors
     * thrown here are caught locally rather than by callNativeApp.
     */
    private fun startActivity(callbackId: String, screenName: String, args: String): CallBackDTO<Any?>? {
        return try {
            // An unknown screenName makes valueOf throw, and the catch below answers with a
            // failure reply with an empty payload.
            val viewName = ViewName.valueOf(screenName)
            val intent: Intent
            when(viewName) {
                ViewName.Main -> {
                    intent = Intent(activity, MainActivity::class.java)
                }
                ViewName.Board, ViewName.DutyMore, ViewName.NoticeMore -> {
                    // All three board views open BoardActivity with boardId. A missing args object
                    // fails at !! and lands in the catch.
                    val obj = mapper.readValue(args, object : TypeReference<ScreenOpen<BoardArg>>() {})
                    val boardId = obj.args!!.boardId
                    intent = Intent(activity, BoardActivity::class.java)
                    intent.putExtra("boardId", boardId)
                }
                ViewName.AuthList -> {
                    intent = Intent(activity, AuthListActivity::class.java)
                }
                ViewName.Notification -> {
                    intent = Intent(activity, NotificationActivity::class.java)
                }
                ViewName.BoardDetail, ViewName.DutyPost, ViewName.NoticePost -> {
                    val obj = mapper.readValue(args, object : TypeReference<ScreenOpen<NormalSceneArg>>() {})
                    val postId = obj.args!!.id
                    intent = Intent(activity, BoardDetailActivity::class.java)
                    // The id is converted to Int for the extra. A missing id puts null.
                    intent.putExtra("id", postId?.toInt())
                }
                ViewName.MarketDetail -> {
                    val obj = mapper.readValue(args, object : TypeReference<ScreenOpen<NormalSceneArg>>() {})
                    val marketId = obj.args!!.id
                    intent = Intent(activity, MarketDetailActivity::class.java)
                    intent.putExtra("marketId", marketId?.toInt())
                }
                // Every web-based view opens through WebViewActivity.pushWebView instead of the
                // shared startActivity tail, so it returns its own success reply with a null
                // payload.
                ViewName.WebView, ViewName.VisitingVehicle, ViewName.BroadcastPost, ViewName.BroadcastMore, ViewName.ActualInformation, ViewName.Corona, ViewName.DcLocalGovPost, ViewName.DcLocalGovMore, ViewName.SatisfactionEvaluation, ViewName.Banner, ViewName.SharingMarket, ViewName.Survey, ViewName.PhoneBook, ViewName.ServiceReservation, ViewName.Broadcast, ViewName.LobbyDoor -> {
                    val obj = mapper.readValue(args, object : TypeReference<ScreenOpen<NormalWebSceneArg>>() {})
                    // A missing linkUrl throws an empty Exception that the catch below turns into
                    // a failure reply.
                    val url = obj.args!!.linkUrl ?: throw Exception()
                    val title = obj.args!!.title
                    // The cookie flag defaults to false when the page omits it.
                    val musthaveFetchCookieParameter = obj.args!!.musthaveFetchCookieParameter ?: false
                    WebViewActivity.pushWebView(url, title, activity, musthaveFetchCookieParameter = musthaveFetchCookieParameter)
                    return CallBackDTO(callbackId,true, false, null)
                }
                ViewName.Move -> {
                    intent = Intent(activity, MoveActivity::class.java)
                }
                ViewName.Vote -> {
                    intent = Intent(activity, VoteActivity::class.java)
                }
                ViewName.MarketDialog -> {
                    val  obj = mapper.readValue(args, object: TypeReference<ScreenOpen<MarketDialogArg>>(){})
                    // market is required. clipboardOkMessage is forwarded even when null.
                    val market = obj.args!!.market?:throw Exception()
                    intent = Intent(activity, AlertNaviActivity::class.java)
                    intent.putExtra("market", market)
                    intent.putExtra("clipboardOkMessage", obj.args!!.clipboardOkMessage)
                }
                ViewName.Login -> {
                    intent = Intent(activity, LoginActivity::class.java)
                }
                ViewName.WebApp -> {
                    val obj = mapper.readValue(args, object : TypeReference<ScreenOpen<WebAppArg>>(){})
                    intent = Intent(activity, WebAppActivity::class.java)
                    // Opens WebAppActivity in FromURL mode with the page's WebAppArg forwarded as
                    // the webAppArg extra.
                    intent.putExtra("webAppURLType", WebAppURLType.FromURL)
                    intent.putExtra("webAppArg",obj.args)
                }
                ViewName.BottomSheet -> {
                    val obj = mapper.readValue(args, object : TypeReference<ScreenOpen<BottomSheetArg>>(){})
                    // Only "contract" and "notContracted" are accepted. Any other type returns a
                    // failure reply before the bottom sheet is touched.
                    val type: BottomSheetType = when(obj.args!!.type){
                        "contract" -> BottomSheetType.Contract
                        "notContracted" -> BottomSheetType.NotContracted
                        else -> return CallBackDTO(callbackId,false, false, GeneralResult("일치하는 BottomSheet type이 없습니다"))
                    }

                    activity.controlBottomSheet(type, obj.args!!.title,obj.args!!.description)
                    // The sheet is shown in the current activity and no reply is sent.
                    return null
                }
                else -> {
                    // ViewNames not listed above get a failure reply instead of an exception.
                    return CallBackDTO(callbackId,false, false, GeneralResult("일치하는 ViewName이 없습니다"))
                }
            }
            // Reached only by branches that assigned intent. The success reply follows once the
            // start call returns.
            activity.startActivity(intent)
            CallBackDTO(callbackId, true, false, "")
        } catch(e: Exception) {
            // Any exception in this method, including a parse error or a failed !!, becomes this
            // failure reply.
            CallBackDTO(callbackId, false, false, "")
        }
    }

    /**
     * Reads type first from a loose ArgsDTO, then re-parses the same args as ToastDTO only when
     * type is "Toast". Other types get a failure reply with keepCallback set to true.
     */
    private fun startEvent(callbackId: String, args: String): CallBackDTO<Any?> {
        val obj:ArgsDTO = mapper.readValue(args, object : TypeReference<ArgsDTO>() {})

        return if(obj.type == "Toast") {
            val toastObj:ToastDTO = mapper.readValue(args, object : TypeReference<ToastDTO>() {})
            Toast.makeText(activity,toastObj.text, Toast.LENGTH_SHORT).show()
            CallBackDTO(callbackId,true, false, "")
        } else {
            CallBackDTO(callbackId ,false, true, "")
        }

    }
    //endregion JAVASCRIPT CALLBACK

    //region WEBVIEW CALLBACK
    fun willCallBackToWebView(dto: CallBackDTO<Any?>){
        // The DTO is serialized to JSON, then escaped as a JSON string literal so it can sit
        // inside the double quotes below. For example, {"callbackId":"a"} becomes
        // {\"callbackId\":\"a\"}. The page therefore receives the JSON as a string.
        val param = StringEscapeUtils.ESCAPE_JSON.translate(mapper.writeValueAsString(dto))
        // WebView calls must run on the UI thread. Posting here lets this be called from API and
        // permission callbacks.
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "window.saldaInterface.nativeCallback(" +
                        "\"${param}\"" +
                        ")",
                null
            )
        }
    }

    /**
     * Native-to-page call. The serialized and escaped ExecuteJs payload goes to
     * window.saldaInterface.executeJavascript. An optional callback is wrapped as a ValueCallback
     * and receives evaluateJavascript's result, which is the JS return value encoded as JSON text.
     */
    private fun willExecuteJs(args: ExecuteJs<Any?>, callBack:((String) -> Unit)? ){
        val argsString = mapper.writeValueAsString(args)
        val param = StringEscapeUtils.ESCAPE_JSON.translate(argsString)
        val js = "window.saldaInterface.executeJavascript(\"${param}\")"
        activity.runOnUiThread {
            webView.evaluateJavascript(
                js,
                callBack?.let { cb -> ValueCallback<String> { cb(it) } }
            )
        }
    }


    //endregion

    // region Native Callback
    /**
     * native 에서 gps autoCheck 상태 변경시 호출됩니다.
     */
    fun onGPSAutoCheckChanged(isAutoCheck: Boolean){
        // Tells the page the GPS auto-check setting changed. No result is read back.
        willExecuteJs(ExecuteJs(ActionNameType.gpsAutoCheckChange, GPSAutoCheck(isAutoCheck)), null)
    }

    fun onSpotChecked(spotId: Long){
        // The spot id is sent to the page as a string, not a number.
        willExecuteJs(ExecuteJs(ActionNameType.nativeGPScheked,  SpotCheckDTO(spotId.toString())), null)
    }

    fun onViewWillAppear(){
        // viewWillAppear and viewWillDisappear are both sent under the lifecycle action name, told
        // apart by the OnLifecycle value.
        willExecuteJs(ExecuteJs(ActionNameType.lifecycle,  OnLifecycle(Lifecycle.viewWillAppear)), null)
    }

    fun onViewWillDisappear(){
        willExecuteJs(ExecuteJs(ActionNameType.lifecycle,  OnLifecycle(Lifecycle.viewWillDisappear)), null)
    }

    /**
     * Lets the page claim the back press. delegate, the native back behaviour, runs unless the
     * page's handler returns "onWeb".
     */
    fun onHardwareBackPressed(delegate:() -> Unit){
        willExecuteJs(ExecuteJs(ActionNameType.onHardwareBackPressed, null)) { result ->
            val substring = result.substring(1, result.length -1)
            if(substring.replace("\\\\", "\\").replace("\\\"", "\"") != "onWeb"){
                delegate()
            }
        }
    }
    // endregion

    private fun willCheckLocationPermissionAndRequestToUser(ac : Activity, callbackId: String){
        // Asks for fine and coarse location through Dexter and answers the page from the
        // listeners. Every outcome is reported with isSuccess true, and the permission state is
        // carried in GeneralBoolResult.
        Dexter.withActivity(ac)
            .withPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // check if all permissions are granted
                    if (report != null) {
                        if(report.areAllPermissionsGranted()) {
                            // Re-checks with ActivityCompat after Dexter reports a grant. If both
                            // permissions still read as denied, it returns without replying.
                            if (ActivityCompat.checkSelfPermission(ac, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ac, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return
                            }
                            willCallBackToWebView(CallBackDTO(callbackId, true, false, GeneralBoolResult(true)))

                        } else {
                            // Any denial, including permanent denial, is reported as false.
                            willCallBackToWebView(CallBackDTO(callbackId, true, false, GeneralBoolResult(false)))
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>,
                    token: PermissionToken?
                ) {
                    // Answers false first, then continues the request so the system dialog can
                    // still be shown.
                    willCallBackToWebView(CallBackDTO(callbackId, true, false, GeneralBoolResult(false)))
                    token?.continuePermissionRequest()
                }
            }).withErrorListener {
                // Dexter errors are reported to the page as not granted.
                willCallBackToWebView(CallBackDTO(callbackId, true, false, GeneralBoolResult(false)))
            }
            .check()
    }

}
