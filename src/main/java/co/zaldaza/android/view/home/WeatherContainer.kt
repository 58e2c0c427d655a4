/*
 * Shows the current weather and a short-range temperature chart inside a collapsible home-screen
 * panel. The constructor inflates the layout and styles the chart. setup() must then be called
 * with the hosting fragment, because the location button and the later weather request need its
 * activity, api and loadingView. Tapping the location button checks GPS and permissions, gets a
 * location, and calls willRequestGetWeather, which passes the result to bindViewData and
 * setChartData. A second button expands or collapses the chart area.
 */
package co.zaldaza.android.view.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.slideWithAnimation
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.model.weather.Weather
import co.zaldaza.android.model.weather.WeatherForecast

import com.bumptech.glide.Glide
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import android.content.DialogInterface

import kotlinx.android.synthetic.main.view_weathercontainer.view.*

class WeatherContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // Null until setup runs. Until then willCheckweatherAuthAndRequest returns at once and
    // willRequestGetWeather's null-safe calls do nothing.
    private var homeFragment : HomeFragement? = null

    init {
        // Must run before setLineChartView, because chartView and the other synthetic view
        // accessors resolve to views from this inflated layout.
        inflate(context, R.layout.view_weathercontainer, this)

        setLineChartView()
    }

    fun setup(fragment: HomeFragement) {
        this.homeFragment = fragment

        // If the fragment has no activity, the fragment is still stored but no click listeners are
        // attached.
        val activity = fragment.activity ?: return

        // 현재 날씨 View (날씨 버튼들)

        locationBtnContainer.setOnThrottleClickListner {
            // Both permissions must be granted to skip the explanatory dialog; with either one
            // missing the user is told first and then asked through Dexter.
            val hasFineLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

            if (hasFineLocationPermission && hasCoarseLocationPermission) {
                willCheckweatherAuthAndRequest()
            } else {
                AlertDialog.Builder(activity).setMessage("날씨 정보를 받기 위해, 위치 권한이 필요합니다.").setPositiveButton("확인") { _, _ ->
                    willCheckweatherAuthAndRequest()
                }.show()
            }
        }

        // Read before the collapse below starts, so it keeps the chart area's height from the
        // inflated layout and serves as the expanded target.
        val weatherContainerHeight = chartContainer.layoutParams.height

        // The panel starts collapsed; the toggle button begins in the closed state.
        chartContainer.slideWithAnimation(chartContainer.layoutParams.height, 0)
        weatherCallBtnContainer.setOnThrottleClickListner {

            // Only a height equal to the saved full height counts as open. Any other height,
            // including 0 after collapsing, makes this tap expand.
            if (chartContainer.layoutParams.height == weatherContainerHeight) {

                // 닫기
                chartContainer.slideWithAnimation(chartContainer.layoutParams.height, 0)
                weatherCallBtn.setImageResource(R.drawable.ic_keyboard_arrow_down_24_px)

            } else {

                // 펼치기
                chartContainer.slideWithAnimation(chartContainer.layoutParams.height, weatherContainerHeight)
                weatherCallBtn.setImageResource(R.drawable.ic_keyboard_arrow_up_24_px)

                // An analytics event is logged only when expanding, not when collapsing.
                AnalyticsWebInterface(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Weather",
                    FirebaseAnalytics.Param.ITEM_NAME to "더보기"
                ))
            }
        }
    }

    fun bindViewData(weather: Weather) {
        // Reached from willRequestGetWeather only after current was checked to be non-null.
        Glide.with(this).load(weather.current?.weatherIconUrl).default().into(mainWeatherImageView)

        locationNameTextView.text = weather.location
        temperTextView.text = "${weather.current?.temper}˚"
        weatherDescTextView.text = weather.current?.weatherDesc
        temperDescTextView.text = weather.current?.temperDiffDesc
    }

    fun setChartData(weather: Weather) {
        // An empty forecast returns early, so whatever chart data was set earlier stays on screen.
        if(weather.shortForecast.isEmpty()) {
            return
        }

        // Each forecast item becomes one point: x is its index and y is its temperature, so x
        // positions are 0, 1, 2 and so on.
        val values = mutableListOf<Entry>()
        weather.shortForecast.forEachIndexed { index: Int, todayWeather: WeatherForecast ->
            values.add(Entry(index.toFloat(), todayWeather.temper.toFloat()))
        }

        val set1 = LineDataSet(values, "")
        set1.axisDependency = YAxis.AxisDependency.LEFT
        set1.setColor(Color.LTGRAY, 80)
        set1.setCircleColor(Color.TRANSPARENT)
        set1.circleRadius = 4f
        set1.setDrawCircleHole(false)
        set1.lineWidth = 2f
        set1.setDrawVerticalHighlightIndicator(false)
        set1.setDrawHorizontalHighlightIndicator(false)
        // Labels each point with its float value and a degree sign, for example 12.0˚ for a
        // temperature of 12.
        set1.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float) = "${value}˚"
        }

        // The forecast is non-empty at this point, so the fallback value is not used.
        val minY = values.map { it.y }.minOrNull() ?: 0f

        // A second series puts each weather icon at the same x as its temperature point but at y =
        // minY − 4. For temperatures 12, 15 and 9 the icons sit at y = 5.
        val weatherIconsDrawable = values.mapIndexed { index: Int, entry: Entry ->
            Entry(entry.x, minY - 4f, Weather.getWeatherImage(weather.shortForecast[index].weatherCode, weather.shortForecast[index].thunderstroke).let {
                // getWeatherImage gives a drawable resource id, which is loaded here as the icon
                // of the entry.
                resources.getDrawable(it)
            })
        }

        val set2 = LineDataSet(weatherIconsDrawable, "")
        set2.axisDependency = YAxis.AxisDependency.LEFT
        // Only the icons of this series are drawn: its line and circles are transparent and its
        // values are hidden.
        set2.color = Color.TRANSPARENT
        set2.setCircleColor(Color.TRANSPARENT)
        set2.setDrawValues(false)
        set2.setDrawIcons(true)
        set2.setDrawVerticalHighlightIndicator(false)
        set2.setDrawHorizontalHighlightIndicator(false)
        set2.setDrawValues(false)

        val data = LineData(set1, set2)
        data.setValueTextColor(Color.DKGRAY)
        data.setValueTextSize(13f)

        chartView.data = data

        // The axis floor equals the icon row's y, so the icons sit on the bottom edge. For 12, 15
        // and 9 the y range becomes 5 to 15.4.
        chartView.axisLeft.axisMinimum = minY - 4f
        chartView.axisLeft.axisMaximum = (values.map { it.y }.maxOrNull() ?: 999f) + 0.4f
        chartView.xAxis.axisMinimum = values.map { it.x }.minOrNull() ?: 0f
        // For three points the x range is 0 to 2.2. The extra 0.2 leaves room after the last
        // point.
        chartView.xAxis.axisMaximum = (values.map { it.x }.maxOrNull() ?: 0f) + 0.2f
        // The second argument is the x of the sixth point when there are at least six, otherwise
        // the axis maximum.
        chartView.setVisibleXRange(chartView.xAxis.axisMinimum, values.getOrNull(5)?.x ?: chartView.xAxis.axisMaximum)

        // Maps each x position (the index as a float) to its forecast time, using 0 when time is
        // null. The x-axis formatter uses this map for its labels.
        val hourMap = weather.shortForecast.mapIndexed { index, it -> Pair(index.toFloat(), it.time ?: 0) }.toMap()

        chartView.xAxis.valueFormatter = XDateValueFormatter(hourMap)
        chartView.xAxis.yOffset = 20f
        // The data is told it changed, then the chart, and invalidate redraws it with the new data
        // and axis bounds.
        chartView.data.notifyDataChanged()

        chartView.notifyDataSetChanged()
        chartView.invalidate()
    }

    private fun setLineChartView() {
        // Zoom by double tap, pinch and axis scaling is turned off and vertical drag is disabled,
        // so horizontal dragging is the only gesture left for moving through the points beyond the
        // visible range.
        chartView.isDoubleTapToZoomEnabled = false
        chartView.setPinchZoom(false)

        chartView.axisRight.isEnabled = false
        chartView.description.isEnabled = false
        chartView.legend.isEnabled = false

        chartView.setDragYEnabled(false)

        // 확대/축소 비활성화
        chartView.setScaleXEnabled(false)
        chartView.setScaleYEnabled(false)

        chartView.extraBottomOffset = 10f
        chartView.extraRightOffset = 10f
        chartView.extraLeftOffset = 10f
        // Text shown while no data has been set, including when every setChartData call returned
        // early.
        chartView.setNoDataText("기상 정보가 없습니다.")

        // y축 속성
        val y2 = chartView.axisLeft
        // The left axis stays enabled because set1 and set2 depend on it, but its grid, zero line,
        // labels and line are all hidden.
        y2.setDrawGridLines(false)
        y2.setGranularityEnabled(true)
        y2.setDrawZeroLine(false)
        y2.setDrawLabels(false)
        y2.setDrawAxisLine(false)

        // x축 속성
        val xAxis = chartView.xAxis
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.xOffset = 0f
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.textColor = Color.DKGRAY
        xAxis.textSize = 12f
        // A granularity of 1 keeps x labels on whole indices, which match the keys of hourMap.
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true
    }

    fun willRequestGetWeather(latitude: Double?, longitude: Double?) {
        // The loading view starts before the request. It is stopped only when the callback gets
        // past the isNotSafe check.
        homeFragment?.loadingView?.start()
        homeFragment?.api?.getWeather(latitude, longitude) {
            // Returns without touching any view when isNotSafe reports true for the fragment.
            if (this.homeFragment?.isNotSafe() == true) return@getWeather

            homeFragment?.loadingView?.stop()

            // The data is shown only when the call succeeded and has a current block. Otherwise
            // the whole weatherContainer view is hidden.
            if (it.isSuccess && it.result?.content?.current != null) {
                it.result?.content?.let {weather ->
                    bindViewData(weather)
                    setChartData(weather)
                }
            } else {
                this.weatherContainer.visibility = View.GONE
            }
        }
    }

    // The order is: GPS check, then the Dexter permission request, then the last known location,
    // then a fresh location if needed, then the weather request.
    fun willCheckweatherAuthAndRequest() {
        val activity = homeFragment?.activity ?: return

        val locationManager =  activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS turned off, the user is offered location settings and no permission request is
        // made.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            createGpsDisabledAlert()
            return
        }

        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {

                    // permission 이 granted 되었다면, 위치 정보 가져오기
                    if (report?.areAllPermissionsGranted() == true) {

                        // The permission state is checked again just before the location call, and
                        // the method returns here when neither location permission is granted.
                        if (ActivityCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                                activity, Manifest.permission.ACCESS_COARSE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return
                        }

                        LocationServices.getFusedLocationProviderClient(activity).apply {
                            // The cached last location is tried first. When it is null, a one-time
                            // fix at balanced power accuracy with no cancellation token is
                            // requested, with a toast shown while it runs.
                            lastLocation.addOnSuccessListener {
                                if (it != null) {
                                    willRequestGetWeather(it.latitude, it.longitude)
                                } else {
                                    Toast.makeText(
                                        activity,
                                        "현재 위치 확인 중...",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    getCurrentLocation(
                                        Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                                        null
                                    )
                                        .addOnSuccessListener {
                                            // A fix can still come back null; that case shows the
                                            // same toast as a failed request.
                                            if (it != null) {
                                                willRequestGetWeather(it.latitude, it.longitude)
                                            } else {
                                                Toast.makeText(
                                                    activity,
                                                    "현재 위치를 확인할 수 없습니다.",
                                                    Toast.LENGTH_SHORT
                                                )
                                                    .show()
                                            }
                                        }
                                        .addOnFailureListener {
                                            Toast.makeText(
                                                activity,
                                                "현재 위치를 확인할 수 없습니다.",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                }
                            }
                        }
                    }
                }

                // Asks Dexter to continue to the system permission prompt without showing a custom
                // rationale.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken?
                ) {
                    // 퍼미션 허용하라고 계속 재요청하기
                    token?.continuePermissionRequest()
                }
            })
            .withErrorListener {
                // Called for Dexter errors and tells the user where to grant the location
                // permission by hand.
                Toast.makeText(
                    activity,
                    "위치 권한을 허용해주세요. 설정 > 애플리케이션 > 잘살아보세 > 권한",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
            .check()
    }

    private fun createGpsDisabledAlert() {
        val activity = homeFragment?.activity ?: return

        // The positive button opens the system location source settings; the negative button only
        // closes the dialog. Nothing reruns the weather request after the user returns.
        AlertDialog.Builder(activity)
            .setTitle("GPS(위치)가 비활성화 상태입니다.")
            .setMessage("GPS 활성화를 위한 설정 페이지로 이동하시겠습니까?")
            .setPositiveButton("네", DialogInterface.OnClickListener { dialog, which ->
                val moveSettingIntent =
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                activity.startActivity(moveSettingIntent)
            })
            .setNegativeButton("나중에", DialogInterface.OnClickListener { dialog, which -> })
            .show()
    }
}
