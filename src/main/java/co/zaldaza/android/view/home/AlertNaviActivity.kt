/*
 * Shows one market's location on a Naver map and offers buttons that hand it to an outside
 * navigation or map app or copy its address. onCreate reads the Market and an optional toast text
 * from the launching intent, builds the destination label, reuses or adds the MapFragment and asks
 * for the map; onMapReady runs later and centers and pins the market. Each button logs a
 * select_content analytics event whose ITEM_CATEGORY2 names the choice. The route buttons then
 * check for coordinates and for an app that can take the intent, and either start it or show a
 * toast.
 */
package co.zaldaza.android.view.home

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.crawling.Market
import com.google.firebase.analytics.FirebaseAnalytics
import com.kakao.sdk.navi.NaviClient
import com.kakao.sdk.navi.model.CoordType
import com.kakao.sdk.navi.model.Location
import com.kakao.sdk.navi.model.NaviOption
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.MapFragment
import com.naver.maps.map.NaverMap
import com.naver.maps.map.OnMapReadyCallback
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.OverlayImage
import kotlinx.android.synthetic.main.activity_alert_navi.*

class AlertNaviActivity : AppCompatActivity(), OnMapReadyCallback {

    // Set once in onCreate from the "market" extra, then read by every click handler and by
    // onMapReady.
    var market: Market? = null
    // Destination label "brandName branchName"; a null name is written as the text "null" by the
    // string template, so a missing branch name gives "Brand null".
    var dName  = ""
    // Null when the intent has no such extra, and getCustomClipboardOkMessage then falls back to
    // its default text.
    private var clipboardOkMessage : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_navi)

        // The launching intent must carry a Market under "market"; the non-null cast throws if the
        // extra is missing or of another type.
        market = intent?.getSerializableExtra("market") as Market
        clipboardOkMessage = intent?.getStringExtra("clipboardOkMessage")
        dName = "${market?.brandName} ${market?.branchName}"
        titleTextView.text = dName
        val fm = supportFragmentManager
        // A fragment already in the container, such as one restored after the activity is
        // recreated, is reused so a second map is not added.
        var mapFragment = fm.findFragmentById(R.id.naverMap) as MapFragment?
        if (mapFragment == null){
            mapFragment = MapFragment.newInstance()
            fm.beginTransaction().add(R.id.naverMap, mapFragment)
                    .commit()
        }
        // onMapReady is called later, once the map is ready; market is already set by then.
        mapFragment?.getMapAsync(this)

        naverLayout.setOnThrottleClickListner {
            // ITEM_NAME is cut to 50 characters, so a label of 60 characters is logged as its
            // first 50.
            AnalyticsWebInterface(this).logEvent("select_content", mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Mart",
                    FirebaseAnalytics.Param.ITEM_CATEGORY to "Navi",
                    FirebaseAnalytics.Param.ITEM_CATEGORY2 to "NaverMap",
                    FirebaseAnalytics.Param.ITEM_NAME to dName.take(50),
                    FirebaseAnalytics.Param.ITEM_ID to market?.id
            ))
            // Both coordinates are needed for a route; with either one null, only a toast is
            // shown.
            if (market?.lat != null && market?.lng != null) {
                // dname is URI-encoded because the label holds spaces, so "A B" becomes "A%20B".
                val url = "nmap://navigation?dlat=${market?.lat}&dlng=${market?.lng}&dname=${Uri.encode(dName)}&appname=co.zaldaza.android"
                val naverIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                // Resolving the intent first means startActivity is only reached when at least one
                // installed activity handles the nmap scheme; an empty list shows an install
                // toast.
                val list = packageManager.queryIntentActivities(naverIntent, PackageManager.MATCH_DEFAULT_ONLY)
                if (list.isEmpty()) {
                    Toast.makeText(this, "네이버지도 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(naverIntent)
                }
            }else{
                Toast.makeText(this, "해당 마트의 위치정보가 없습니다", Toast.LENGTH_SHORT).show()
            }
        }
        kakaoNaviLayout.setOnThrottleClickListner {
            AnalyticsWebInterface(this).logEvent("select_content", mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Mart",
                    FirebaseAnalytics.Param.ITEM_CATEGORY to "Navi",
                    FirebaseAnalytics.Param.ITEM_CATEGORY2 to "KakaoNavi",
                    FirebaseAnalytics.Param.ITEM_NAME to dName.take(50),
                    FirebaseAnalytics.Param.ITEM_ID to market?.id
            ))
            if (market?.lat != null && market?.lng != null) {
                // The Kakao SDK's own installed check takes the place of queryIntentActivities,
                // and a failed launch is still caught below.
                if (NaviClient.instance.isKakaoNaviInstalled(this)) {
                    try {
                        // Location takes x as longitude and y as latitude, both as strings; WGS84
                        // marks them as plain GPS degrees.
                        startActivity(NaviClient.instance.navigateIntent(
                                destination = Location(
                                        name = dName,
                                        x = market?.lng.toString(),
                                        y = market?.lat.toString()
                                ),
                                option = NaviOption(coordType = CoordType.WGS84)
                        ))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, "카카오내비 호출 에러", Toast.LENGTH_SHORT).show()
                    }
                    return@setOnThrottleClickListner
                } else {
                    Toast.makeText(this, "카카오내비 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "해당 마트의 위치정보가 없습니다", Toast.LENGTH_SHORT).show()
            }
        }
        kakaoMapLayout.setOnThrottleClickListner {
            AnalyticsWebInterface(this).logEvent("select_content", mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Mart",
                    FirebaseAnalytics.Param.ITEM_CATEGORY to "Navi",
                    FirebaseAnalytics.Param.ITEM_CATEGORY2 to "KakaoMap",
                    FirebaseAnalytics.Param.ITEM_NAME to dName.take(50),
                    FirebaseAnalytics.Param.ITEM_ID to market?.id
            ))
            if (market?.lat != null && market?.lng != null) {
                // ep lists latitude first, then longitude, unlike the tmap URL below, where goalx
                // is longitude and goaly is latitude.
                val url = "kakaomap://route?ep=${market?.lat},${market?.lng}&by=CAR"
                val kakaoMapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                val list = packageManager.queryIntentActivities(kakaoMapIntent, PackageManager.MATCH_DEFAULT_ONLY)
                if (list.isEmpty()) {
                    Toast.makeText(this, "카카오맵 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(kakaoMapIntent)
                }
            } else {
                Toast.makeText(this, "해당 마트의 위치정보가 없습니다", Toast.LENGTH_SHORT).show()
            }
        }

        tmapLayout.setOnThrottleClickListner {
            AnalyticsWebInterface(this).logEvent("select_content", mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Mart",
                    FirebaseAnalytics.Param.ITEM_CATEGORY to "Navi",
                    FirebaseAnalytics.Param.ITEM_CATEGORY2 to "Tmap",
                    FirebaseAnalytics.Param.ITEM_NAME to dName.take(50),
                    FirebaseAnalytics.Param.ITEM_ID to market?.id
            ))
            if (market?.lat != null && market?.lng != null) {
                val url = "tmap://route?goalx=${market?.lng}&goaly=${market?.lat}&goalname=${dName}"
                val tmapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Setting the package limits resolution to that single app, so the query below is
                // empty unless that app is installed.
                tmapIntent.setPackage("com.skt.tmap.ku")
                tmapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val list = packageManager.queryIntentActivities(tmapIntent, PackageManager.MATCH_DEFAULT_ONLY)
                if (list.isEmpty()) {
                    Toast.makeText(this, "Tmap 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(tmapIntent)
                }
            } else {
                Toast.makeText(this, "해당 마트의 위치정보가 없습니다", Toast.LENGTH_SHORT).show()
            }
        }
        copyLayout.setOnThrottleClickListner {
            AnalyticsWebInterface(this).logEvent("select_content", mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Mart",
                    FirebaseAnalytics.Param.ITEM_CATEGORY to "Navi",
                    FirebaseAnalytics.Param.ITEM_CATEGORY2 to "Copy",
                    FirebaseAnalytics.Param.ITEM_NAME to market?.address.toString(),
                    FirebaseAnalytics.Param.ITEM_ID to market?.id
            ))
            // let is used without ?., so the block runs even when the address is null, and the
            // check inside chooses between copying and the no-address toast.
            market?.address.let {
                if (it != null) {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // "label" is the clip's description, not part of the copied text.
                    val clip = ClipData.newPlainText("label", it)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, getCustomClipboardOkMessage(), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "마트 주소 데이터가 없어요", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Logs a Cancel event, then closes the screen without opening any app.
        xTextView.setOnThrottleClickListner {
            AnalyticsWebInterface(this).logEvent("select_content", mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Mart",
                    FirebaseAnalytics.Param.ITEM_CATEGORY to "Navi",
                    FirebaseAnalytics.Param.ITEM_CATEGORY2 to "Cancel",
                    FirebaseAnalytics.Param.ITEM_ID to market?.id,
                    FirebaseAnalytics.Param.ITEM_NAME to dName.take(50)
            ))
            finish()
        }
    }

    private fun getCustomClipboardOkMessage(): String {
        // Default text used when the launching intent passed no clipboardOkMessage.
        return clipboardOkMessage ?: "마트 주소가 복사되었어요, 내비앱에서 활용하세요!"
    }

    override fun onMapReady(naverMap: NaverMap) {
        // Hides the zoom buttons and the scale bar.
        naverMap.uiSettings.apply {
            isZoomControlEnabled = false
            isScaleBarEnabled = false
        }

        // market is a var property, so the null checks do not smart-cast it, and the explicit
        // casts below unwrap the checked lat and lng.
        if (market != null && market?.lat != null && market?.lng != null) {
            naverMap.moveCamera(CameraUpdate.scrollTo(LatLng(market?.lat as Double, market?.lng as Double)))

            // Setting map attaches the marker to this NaverMap, which keeps it shown.
            Marker().apply {
                icon = OverlayImage.fromResource(R.drawable.ic_pin_40_px)
                position = LatLng(market?.lat as Double, market?.lng as Double)
                // Without a map assigned, the marker is built but never drawn.
                map = naverMap
            }
        }
    }


}
