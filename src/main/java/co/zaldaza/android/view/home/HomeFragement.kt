/*
 * Runs the home screen: it decodes the cached user when the view is created, wires the action bar
 * and click handlers in onViewCreated, and then calls loadData, which requests the index from the
 * API and fills every home section from the response. Inside loadData,
 * componentPositioningSettings first hides all sections and re-stacks the ones the server lists in
 * its order; section-specific code then hides any that lack data. menuSectionSetup rebuilds the
 * menu grid and setupSlider reuses a single banner slider. The companion flag shouldReload links
 * the move button to onResume, so returning from the move screen fetches the data again.
 */
package co.zaldaza.android.view.home

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.banner.GlideImageLoadingService
import co.zaldaza.android.lib.banner.HomeBannerSliderAdapter
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.addReadDotToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.createActionBarImageBtn
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.px
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.openExternalApp
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.model.IndexResponse
import co.zaldaza.android.model.etc.HomeMenu
import co.zaldaza.android.model.etc.HomeMenuStatus
import co.zaldaza.android.model.etc.PredefinedMenu
import co.zaldaza.android.model.group.MrStatus
import co.zaldaza.android.model.layout.LayoutContent
import co.zaldaza.android.model.survey.VoteStatus
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.auth.AuthListActivity
import co.zaldaza.android.view.notification.NotificationActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.wasabeef.glide.transformations.ColorFilterTransformation

import kotlin.math.abs

import mu.KotlinLogging

import ss.com.bannerslider.Slider

class HomeFragement : Fragment() {
    /**
     * Lazy, so it is built on first use and needs an attached activity; loadData starts it before
     * the request and stops it in the callback, and onDestroy stops it again.
     */
    val loadingView by lazy {
        LoadingView(requireActivity())
    }
    /**
     * Lazy for the same reason: the context only exists once the fragment is attached.
     */
    val api by lazy { APIManager(requireContext()) }

    private val log = KotlinLogging.logger {}
    private val pref by lazy { AppPref(requireContext()) }
    /**
     * Filled in onCreateView from the JSON stored under PrefKeys.me; it stays null when nothing is
     * stored or the JSON cannot be parsed. Every later use reads it with safe calls.
     */
    private var user: User? = null

    private var isRunning = true
    /**
     * Created in onViewCreated and hidden there; loadData shows it only when the response reports
     * at least one notification.
     */
    private var readDot: View? = null
    /**
     * Keeps the notification button so loadData can play the shake animation on it.
     */
    private var notiIcon: View? = null

    /**
     * Stays null until setupSlider first runs with a non-empty banner list; later loads reuse the
     * same instance and only swap its adapter.
     */
    var slider: Slider? = null
    /**
     * Holds the content of the last successful index response; the move button's click handler
     * reads its apartment dates and status.
     */
    var indexResponse: IndexResponse? = null
    /**
     * Replaced with a new adapter each time a response includes a local government board.
     */
    var dCPostAdapter: DCPostAdapter? = null

    companion object {
        /**
         * Because it lives in the companion object, every instance shares it. The move button sets
         * it before opening the move screen, and onResume clears it before reloading, so one
         * return triggers exactly one reload.
         */
        var shouldReload = false // true이면 onResume에서 데이터를 다시 불러옴
    }

    /**
     * The user is decoded here, before inflation, so onViewCreated can already load the profile
     * image and loadData can read the apartment and authority fields.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val userData = pref.getString(PrefKeys.me, null)
        user = if (userData != null) {
            try {
                // A parse failure is swallowed and treated like a missing value, so a corrupt
                // stored user leaves the screen without user details instead of crashing.
                mapper.readValue<User>(userData, object:TypeReference<User>(){})
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        // Passing false for attach lets the fragment framework add the view to the container
        // itself.
        return inflater.inflate(co.zaldaza.android.R.layout.fragment_home, container, false)
    }

    override fun onPause() {
        super.onPause()

        isRunning = false
    }

    /**
     * Stops the loading indicator if the fragment is destroyed while a request is still pending.
     */
    override fun onDestroy() {
        super.onDestroy()

        loadingView.stop()
    }

    /**
     * On the first display, shouldReload is still false, so the initial fetch comes only from
     * onViewCreated; later resumes refetch only after the move button has set the flag.
     */
    override fun onResume() {
        super.onResume()

        isRunning = true
        // Reapplied on each resume, so the home screen always shows a transparent status bar when
        // it returns to the front.
        setStatusBarColor(android.R.color.transparent)

        if (shouldReload) {
            shouldReload = false
            loadData()
        }

        // Logs a screen view on every resume, not only on the first display.
        AnalyticsManager(activity as MainActivity).screenView("Home", "HomeFragement")


        // Any API_ENDPOINT other than the one fixed value compared here is printed in the
        // environment label and shown; otherwise the label is cleared and removed from the layout.
        if (API_ENDPOINT != "https://api.neighborhood.example") {
            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.envTextView).text = API_ENDPOINT
            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.envTextView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.envTextView).text = ""
            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.envTextView).visibility = View.GONE
        }
    }

    /**
     * The order matters: the action bar buttons and section containers are set up first, and
     * loadData runs last, because it writes into those views and relies on the containers having
     * received the fragment reference.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // TOP
        val accountButton = createActionBarImageBtn(
            requireContext(),
            id = co.zaldaza.android.R.id.homeUserIcon
        )
        accountButton?.setOnClickListener {
            AnalyticsWebInterface(it.context).logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT,
                mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Auth",
                    FirebaseAnalytics.Param.ITEM_ID to "List",
                    "from" to "Home"
                )
            )

            startActivity(Intent(it.context, AuthListActivity::class.java))
        }
        // After this call the button is part of the fragment's view tree, which is why it can be
        // looked up by the same id further down.
        addButtonToActionBar(accountButton, true)


        val notiButton = createActionBarBtn(
            requireContext(),
            imageResId = R.mipmap.ic_notifications_24_px,
            iconTint = ContextCompat.getColor(requireContext(), co.zaldaza.android.R.color.colorWhite),
            id = co.zaldaza.android.R.id.homeNoti
        )
        notiButton?.setOnClickListener {
            AnalyticsWebInterface(it.context).logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT,
                mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "NotificationLog",
                    "from" to "Home"
                )
            )

            startActivity(Intent(it.context, NotificationActivity::class.java))
        }
        addButtonToActionBar(notiButton)
        // Keeps a reference so the bell animation can run when unread notifications arrive.
        notiIcon = notiButton

        // Kept invisible rather than gone until a response reports notifications.
        readDot = addReadDotToActionBar()
        readDot?.visibility = View.INVISIBLE

        val homeImage = requireView().findViewById<ImageView>(co.zaldaza.android.R.id.actionBarImage)
        homeImage.setImageResource(co.zaldaza.android.R.mipmap.logo_white)
        // Converts 29 dp to pixels using the screen density; for example, a density of 3.0 gives a
        // logo height of 87 px.
        homeImage.layoutParams.height = (29 * resources.displayMetrics.density).toInt()

        // Both buttons are found by the ids given to the action bar helpers above; homeNoti is
        // used with safe calls because the lookup may return null.
        val homeNoti = view.findViewById<MaterialButton>(co.zaldaza.android.R.id.homeNoti)
        val userIcon = view.findViewById<ImageButton>(co.zaldaza.android.R.id.homeUserIcon)

        // When no user was decoded, the model passed to Glide is null.
        Glide.with(this)
            .load(user?.profileImageURL)
            .default()
            .into(userIcon)

        val appbar = requireView().findViewById<AppBarLayout>(co.zaldaza.android.R.id.appBarLayout)
        // The bar counts as collapsed once it has scrolled more than 34 dp. With a density of 2.0
        // the threshold is 68 px, so an offset of -80 switches to the dark logo and a black bell,
        // and an offset of -40 keeps the white logo and a white bell.
        appbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (abs(verticalOffset) > 34.px) {// collapsed
                requireView().findViewById<ImageView>(co.zaldaza.android.R.id.actionBarImage)?.setImageResource(co.zaldaza.android.R.mipmap.logo)
                homeNoti?.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), co.zaldaza.android.R.color.colorBlack)))
            } else {
                requireView().findViewById<ImageView>(co.zaldaza.android.R.id.actionBarImage)?.setImageResource(co.zaldaza.android.R.mipmap.logo_white)
                homeNoti?.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), co.zaldaza.android.R.color.colorWhite)))
            }
        })

        // 설문 클릭
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.surveyContainer).setOnClickListener {
            // Tapping the vote summary card opens the vote list and logs the event with the source
            // "Home-Vote".
            val intent = Intent(activity, VoteActivity::class.java)
            AnalyticsWebInterface(requireContext()).logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT,
                mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "Vote",
                    FirebaseAnalytics.Param.ITEM_ID to "List",
                    "from" to "Home-Vote"
                )
            )
            startActivity(intent)
        }


        // 날씨
        requireView().findViewById<WeatherContainer>(co.zaldaza.android.R.id.weatherContainer).setup(this)

        // 이동예약 클릭
        requireView().findViewById<MaterialButton>(co.zaldaza.android.R.id.moveBtn).setOnClickListener {
            // The flag is set before the status check, so the home data reloads on the next resume
            // even when only the toast was shown.
            shouldReload = true
            // The move screen opens only when the current time is strictly after the apartment's
            // mrStartDate, strictly before its moveEndDate, and mrStatus is Opened. The !!
            // operators require that a load has completed and that both dates are present.
            val date = Date()
            // 상태체크
            if (date.after(indexResponse!!.apt!!.mrStartDate!!) && date.before(indexResponse!!.apt!!.moveEndDate!!) && indexResponse?.apt?.mrStatus == MrStatus.Opened) {
                // 성공
                AnalyticsWebInterface(requireContext()).logEvent(
                    FirebaseAnalytics.Event.SELECT_CONTENT,
                    mapOf(
                        FirebaseAnalytics.Param.CONTENT_TYPE to "MoveReservation",
                        "from" to "Home"
                    )
                )
                // Request code 10 identifies the move screen's result.
                startActivityForResult(
                    Intent(requireContext(), MoveActivity::class.java),
                    10
                )
            } else {
                // Shown whenever the time window or the status check fails.
                Toast.makeText(requireContext(), "입주예약가능기간이 아닙니다.", Toast.LENGTH_SHORT).show()
            }
        }

        // 전화번호부 클릭
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.vendorContainer).setOnClickListener {
            // The web view receives a relative path; the apartment introduction below builds its
            // full URL from API_ENDPOINT itself.
            WebViewActivity.pushWebView(
                "/web/vendors?fetchCookie=true&hideNavBar=true", "전화번호부",
                context
            )
            AnalyticsWebInterface(requireContext()).logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT,
                mapOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to "PhoneBook",
                    FirebaseAnalytics.Param.ITEM_ID to "List",
                    "from" to "Home"
                )
            )
        }

        // 아파트 소개 클릭
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.bottomInfoAPT).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", "아파트 소개")
            // A Kotlin string template prints a null selectedAptId as the text "null", so without
            // a user or selected apartment the path ends in that word.
            intent.putExtra("url", "$API_ENDPOINT/web/apt/${user?.selectedAptId}")
            startActivity(intent)
        }

        // 투표 클릭
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.bottomVote).setOnClickListener {
            startActivity(Intent(requireActivity(), VoteActivity::class.java))
        }

        // 설문 클릭
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.bottomSurvey).setOnClickListener {
            startActivity(Intent(requireActivity(), SurveyActivity::class.java))
        }

        // The notice and market containers receive the fragment here, before loadData binds data
        // into them.
        requireView().findViewById<NewNoticeContainer>(co.zaldaza.android.R.id.newNoticeContainer).setPager(this)
        requireView().findViewById<MarketsContainer>(co.zaldaza.android.R.id.marketContainer).setMarketsContainer(this)

        // Initial fetch; later fetches come only from onResume when shouldReload is set.
        loadData()
    }

    /**
     * Hides the section container and shows the loading indicator, then fills the sections in the
     * API callback. The container is shown again at the end of the callback after both success and
     * failure. If isNotSafe() reports true, the callback returns before anything else runs, which
     * leaves the indicator running and the container hidden.
     */
    private fun loadData() {
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.container).visibility = View.INVISIBLE
        loadingView.start()
        api.index { response ->
            if (isNotSafe()) return@index

            // Stopped before the success check so the indicator never outlives a finished request.
            loadingView.stop()
            if (response.isSuccess) {
                // A successful response without content skips every section update, but the
                // weather request and the final visibility change still run.
                response.result?.content?.let { result ->
                    // 관리사 로고
                    if (result.apt?.aptMgmtCompany?.logoPath != null) {
                        requireView().findViewById<AppCompatImageView>(co.zaldaza.android.R.id.aptMgmtCoLogo).visibility = View.VISIBLE
                        result.apt!!.aptMgmtCompany?.logoPath?.let {
                            Glide.with(this)
                                .load(it)
                                .into(
                                    requireView().findViewById<AppCompatImageView>(co.zaldaza.android.R.id.aptMgmtCoLogo)
                                )
                        }
                    } else {
                        requireView().findViewById<AppCompatImageView>(co.zaldaza.android.R.id.aptMgmtCoLogo).visibility = View.INVISIBLE
                    }

                    // Must run before the section-specific code below: it hides every section and
                    // re-shows only the listed types, and the later checks then hide listed
                    // sections that lack data. Running it afterwards would show those empty
                    // sections again.
                    componentPositioningSettings(result.indexLayout?.map { it.type })

                    // Stored before the move section is filled, so the move button sees the same
                    // data that the screen shows.
                    indexResponse = result
                    // Elvis binds tighter than the comparison, so this reads as (size ?: 0) > 0; a
                    // missing or empty list hides the card, and only the first vote is displayed.
                    if (result.votes?.size ?: 0 > 0) {
                        val vote = result.votes!![0]

                        // 설문
                        requireView().findViewById<TextView>(co.zaldaza.android.R.id.surveyTitle).text = "투표"
                        requireView().findViewById<TextView>(co.zaldaza.android.R.id.surveySubtitle).text = "진행 중인 투표"
                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveySubject).text = vote.name

                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyIsParticipation).text = vote.participationStatus.desc

                        // The Korean locale renders the AM/PM marker and the literal date words in
                        // Korean.
                        val sdf = SimpleDateFormat("yyyy년 MM월 dd일 a h:mm", Locale.KOREAN)

                        // Cleared first, so a vote without a startDate shows no date at all.
                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyDate).text =
                            ""
                        if (vote.startDate != null) {
                            // Any status other than Opened or Ready shows the ended text. An open
                            // or ready vote shows its start time if it has not started yet, and
                            // its end time otherwise.
                            if (vote.voteStatus != VoteStatus.Opened && vote.voteStatus != VoteStatus.Ready) {
                                requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyDate).text = "종료됨"
                            } else {
                                if (Date().before(vote.startDate)) {
                                    requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyDate).text =
                                        "${sdf.format(vote.startDate)}부터 참여 가능"
                                } else {
                                    requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyDate).text =
                                        "${sdf.format(vote.endDate)} 마감"
                                }
                            }
                        }

                        // A null participant count hides both the divider and the count; any
                        // number, including zero, is shown as text.
                        if (vote.numberOfParticipants == null) {
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyDivider).visibility = View.GONE
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyNumTextView).visibility = View.GONE
                        } else {
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.surveyNumTextView).text = "${vote.numberOfParticipants}명 참여"
                        }
                    } else {
                        // This hides the card even when the server layout listed it.
                        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.surveyContainer).visibility = View.GONE
                    }

                    // Any positive count shows the dot and shakes the bell once per load; zero
                    // hides the dot again.
                    if (result.notificationCount > 0) {
                        readDot?.visibility = View.VISIBLE
                        notiIcon?.startAnimation(
                            AnimationUtils.loadAnimation(
                                context,
                                R.anim.bell_shake
                            )
                        )
                    } else {
                        readDot?.visibility = View.INVISIBLE
                    }


                    // The apartment name and home label come from the cached user, not from the
                    // index response.
                    requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.homeAptName).text = user?.selectedAuth?.apt?.name
                    // Residents see the short home name; any other authority type sees the
                    // authority title.
                    if (user?.selectedAuth?.type == AuthorityType.Resident) {
                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.homeAptHome).text = user?.selectedAuth?.shortHomename()
                    } else {
                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.homeAptHome).text = user?.selectedAuth?.title
                    }


                    // Passes the server's menu list; a null or empty list leaves the previous grid
                    // untouched.
                    menuSectionSetup(result.homeMenu)

                    // 이동 예약
                    val moveReservation = result.moveReservation
                    val apt = result.apt
                    // Loads the apartment image with a fallback for a null URL, then crops it and
                    // darkens it with a translucent black color filter.
                    Glide.with(requireContext())
                        .load(apt?.imageUrl)
                        .fallback(R.drawable.error_placeholder_128_px)
                        .transition(withCrossFade())
                        .transform(
                            CenterCrop(),
                            ColorFilterTransformation(Color.parseColor("#7F000000"))
                        )
                        .into(requireView().findViewById<AppCompatImageView>(co.zaldaza.android.R.id.moveImage))

                    // The move card is shown only when reservations are open and the selected
                    // authority is a resident; every other case hides it.
                    if (apt?.mrStatus == MrStatus.Opened && user?.selectedAuth?.type == AuthorityType.Resident) {
                        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveContainer).visibility = View.VISIBLE

                        val authorities = user?.selectedAuth
                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveName).text =
                            "${user?.nickName}님, "
                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveHome).text = "${authorities?.block?.name}동 ${authorities?.house?.name}호"

                        // An existing reservation switches the card to its completed state: blue
                        // status button, the method row instead of the date row, and the booked
                        // date and slot.
                        if (moveReservation != null) {
                            // 입주 예약 완료

                            if (moveReservation.moveDate != null) {
                                // Adds five calendar days to the move date. A move on day 1 at
                                // 10:00 hides the card from day 6 at 10:00 onward, although the
                                // fields below are still filled.
                                val calendar1: Calendar = Calendar.getInstance()
                                calendar1.time = moveReservation.moveDate
                                calendar1.add(Calendar.DATE, 5)
                                val fiveDaysAfterMove = calendar1.time

                                if (Date().after(fiveDaysAfterMove)) {
                                    // 이사일로부터 5일 후 처리결과 안띄움
                                    requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveContainer).visibility = View.GONE
                                }
                            }

                            // A reservation without a move date shows an empty date.
                            var moveDateStr = moveReservation.moveDate?.let { SimpleDateFormat("yyyy-MM-dd").format(it) } ?: ""
                            // The slot is appended after a space, giving "<date> <slot>", or "
                            // <slot>" when there is no move date.
                            if (moveReservation.timeSlot != null) {
                                moveDateStr += " ${moveReservation.timeSlot}"
                            }


                            // Stroke and text share the same blue so the status button reads as
                            // completed.
                            val statusColorStateList = ColorStateList.valueOf(resources.getColor(co.zaldaza.android.R.color.colorBlue))
                            requireView().findViewById<MaterialButton>(co.zaldaza.android.R.id.moveStatus).strokeColor = statusColorStateList
                            requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveDateLayout).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveMethodLayout).visibility = View.VISIBLE
                            requireView().findViewById<MaterialButton>(co.zaldaza.android.R.id.moveStatus).text = "신청완료"
                            requireView().findViewById<MaterialButton>(co.zaldaza.android.R.id.moveStatus).setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    co.zaldaza.android.R.color.colorBlue
                                )
                            )

                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveMethod).text = moveReservation.moveMeansDesc
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveResevationDateTitle).text = "입주 예약 날짜 및 시간"
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveResevationDate).text = moveDateStr

                            requireView().findViewById<TextView>(co.zaldaza.android.R.id.moveTitle).text = "입주 예약 완료"
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveDesc).text = "${moveReservation.aptName} 입주를 환영합니다."

                            requireView().findViewById<MaterialButton>(co.zaldaza.android.R.id.moveBtn).text = "입주 예약 내역 확인"

                        } else {
                            // Without a reservation, the card shows the application window with
                            // times and the move period with dates only, both taken from the
                            // apartment record.
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd")

                            requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveMethodLayout).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveDateLayout).visibility = View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveResevationDate).text = "${dateFormat.format(apt?.mrStartDate)} ~ ${dateFormat.format(apt?.mrEndDate)}"
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveDate).text = "${dateFormat2.format(apt?.moveStartDate)} ~ ${dateFormat2.format(apt?.moveEndDate)}"

                            requireView().findViewById<MaterialButton>(co.zaldaza.android.R.id.moveStatus).text = "미신청"
                            requireView().findViewById<TextView>(co.zaldaza.android.R.id.moveTitle).text = "입주 예약 대기"
                            requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.moveDesc).text = "아직 입주를 예약을 하지 않으셨습니다."

                            requireView().findViewById<MaterialButton>(co.zaldaza.android.R.id.moveBtn).text = "입주 예약 신청"
                        }
                    } else {
                        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveContainer).visibility = View.GONE
                    }

                    // Resets the scroll position to the top after the sections have been rebound
                    // and reordered.
                    requireView().findViewById<NestedScrollView>(co.zaldaza.android.R.id.scrollView).scrollTo(0, 0)
                    requireView().findViewById<NestedScrollView>(co.zaldaza.android.R.id.scrollView).pageScroll(View.FOCUS_UP)
                    requireView().findViewById<NestedScrollView>(co.zaldaza.android.R.id.scrollView).smoothScrollTo(0, 0)


                    // 공지사항
                    if (result.dcLocalGovBoard == null) {
                        // Without board data the section is hidden, even if the server layout
                        // listed it.
                        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.localGovContainer).visibility = View.GONE
                    } else {
                        requireView().findViewById<TextView>(co.zaldaza.android.R.id.localGovTitleTextView).text = result.dcLocalGovBoard?.name.toString()

                        // A new adapter is built on every load, with an empty list when the board
                        // has no posts.
                        dCPostAdapter = DCPostAdapter(result.dcLocalGovBoard?.posts ?: mutableListOf())
                        // Opens the post's link titled with the board name and logs the post id,
                        // with the title cut to its first 50 characters.
                        dCPostAdapter?.onItemClickListener = { dcPost ->
                            val url = dcPost.linkUrl.toString()
                            WebViewActivity.pushWebView(
                                url, result.dcLocalGovBoard?.name.toString(), context
                            )
                            AnalyticsWebInterface(requireContext()).logEvent(
                                FirebaseAnalytics.Event.SELECT_CONTENT,
                                mapOf(
                                    FirebaseAnalytics.Param.CONTENT_TYPE to "LocalGov",
                                    FirebaseAnalytics.Param.ITEM_ID to dcPost.id,
                                    "from" to "Home",
                                    FirebaseAnalytics.Param.ITEM_NAME to dcPost.title.take(50)
                                )
                            )
                        }

                        // The adapter and layout manager are assigned again on every load, so the
                        // list always shows the newest board.
                        requireView().findViewById<RecyclerView>(co.zaldaza.android.R.id.localGovListview).adapter = dCPostAdapter
                        requireView().findViewById<RecyclerView>(co.zaldaza.android.R.id.localGovListview).layoutManager = LinearLayoutManager(context)

                        // The more button opens the full notice list under the board's name.
                        requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.localGovMoreBtn).setOnClickListener {
                            WebViewActivity.pushWebView(
                                "/web/data/local-gov-notice?fetchCookie=true", result.dcLocalGovBoard?.name.toString(), context
                            )
                            AnalyticsWebInterface(requireContext()).logEvent(
                                FirebaseAnalytics.Event.SELECT_CONTENT,
                                mapOf(
                                    FirebaseAnalytics.Param.CONTENT_TYPE to "LocalGov",
                                    FirebaseAnalytics.Param.ITEM_ID to "List",
                                    "from" to "Home",
                                    FirebaseAnalytics.Param.ITEM_NAME to "더보기"
                                )
                            )
                        }
                    }

                    // 코로나
                    if (result.coronaSite == null) {
                        // Hidden when the response has no corona site entry.
                        requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.coronaContainer).visibility = View.GONE
                    } else {
                        requireView().findViewById<AppCompatTextView>(co.zaldaza.android.R.id.coronaTitleTextView).text = result.coronaSite?.location.toString()
                        // The click opens the site's URL, titled with its location.
                        requireView().findViewById<TextView>(co.zaldaza.android.R.id.coronaMore).setOnClickListener {
                            val url = result.coronaSite?.url.toString()
                            WebViewActivity.pushWebView(
                                url, result.coronaSite?.location.toString(), context
                            )
                            AnalyticsWebInterface(requireContext()).logEvent(
                                FirebaseAnalytics.Event.SELECT_CONTENT,
                                mapOf(
                                    FirebaseAnalytics.Param.CONTENT_TYPE to "CoronaSite",
                                    FirebaseAnalytics.Param.ITEM_ID to "List",
                                    "from" to "Home",
                                    FirebaseAnalytics.Param.ITEM_NAME to "더보기"
                                )
                            )
                        }
                    }

                    // 관리비
                    if (result.maintenanceFee == null) {
                        // Hidden when there is no maintenance fee; otherwise the container binds
                        // the fee and opens its link.
                        requireView().findViewById<MaintenanceFeeContainer>(co.zaldaza.android.R.id.maintenanceFeeContainer).visibility = View.GONE
                    } else {
                        result.maintenanceFee?.let { maintenanceFee ->
                            requireView().findViewById<MaintenanceFeeContainer>(co.zaldaza.android.R.id.maintenanceFeeContainer).dataBind(maintenanceFee)
                            // The logged item id joins year and month, as "Maintenance-Y-M".
                            requireView().findViewById<MaintenanceFeeContainer>(co.zaldaza.android.R.id.maintenanceFeeContainer).setOnThrottleClickListner {
                                WebViewActivity.pushWebView(
                                    maintenanceFee.link.toString(), "관리비", context,
                                    hideBack = true
                                )
                                // The event is logged after the web view has been requested.
                                AnalyticsWebInterface(requireContext()).logEvent(
                                    FirebaseAnalytics.Event.SELECT_CONTENT,
                                    mapOf(
                                        FirebaseAnalytics.Param.CONTENT_TYPE to "MaintenanceBilling",
                                        FirebaseAnalytics.Param.ITEM_ID to "Maintenance-${maintenanceFee.year}-${maintenanceFee.month}",
                                        "from" to "Home"
                                    )
                                )
                            }
                        }

                    }

                    // Each list is cut to its first three items; the duty board list is passed as
                    // is, including null.
                    requireView().findViewById<NewNoticeContainer>(co.zaldaza.android.R.id.newNoticeContainer).dataBind(
                            result.broadcasts?.take(3) ?: listOf(),
                            result.noticeBoard?.posts?.take(3) ?: listOf(),
                            result.dutyBoard?.posts?.take(3)
                        )

                    // 마켓
                    if (result.markets?.wal == null && result.markets?.medium == null) {
                        // Hidden only when both market lists are null; an empty but non-null list
                        // still shows the section.
                        requireView().findViewById<MarketsContainer>(co.zaldaza.android.R.id.marketContainer).visibility = View.GONE
                    } else {
                        requireView().findViewById<MarketsContainer>(co.zaldaza.android.R.id.marketContainer).dataBind(
                                result.markets?.wal?.take(3) ?: listOf(),
                                result.markets?.medium?.take(3) ?: listOf()
                            )
                    }

                    // 팝업
                    val ignoredPopup = pref.getString(PrefKeys.ignoredPopup, null)
                    // Reads the ids of popups the user chose to ignore; a missing or malformed
                    // value becomes an empty set.
                    val ignoredSet = (if (ignoredPopup != null) {
                        try {
                            mapper.readValue<Set<Int>>(ignoredPopup, object:TypeReference<Set<Int>>(){})
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }) ?: setOf()

                    // True when at least one popup is not ignored. For popup ids 1 and 2, an
                    // ignored set of {1} gives true, and {1, 2} gives false.
                    val isPopup = result.popupList?.any { !ignoredSet.contains(it.id) } ?: false
                    // MainActivity.popupFlag is set before the activity starts, so popups open at
                    // most once while the flag stays true. The whole list is passed, including
                    // ignored entries.
                    if (MainActivity.popupFlag == false && result.popupList.isNullOrEmpty() == false && isPopup == true) {
                        MainActivity.popupFlag = true

                        val intent = Intent(context, PopupActivity::class.java)
                        intent.putParcelableArrayListExtra("items", ArrayList(result.popupList!!))
                        startActivity(intent)
                    }

                    // Uses the content of the first layout entry typed CommerceBanners; a missing
                    // entry gives an empty list.
                    val bannerContent = result.indexLayout?.firstOrNull { it.type == "CommerceBanners" }?.content
                        ?: listOf()

                    // An empty banner list hides the banner section; otherwise it is shown and the
                    // slider gets the new items.
                    if (bannerContent.isEmpty()) {
                        requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.bannerContainer).visibility = View.GONE
                    } else {
                        requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.bannerContainer).visibility = View.VISIBLE

                        setupSlider(bannerContent)
                    }

                }

                // Runs for any successful response. Only when both fine and coarse location are
                // granted does the weather container take the permission path; otherwise it
                // requests weather without coordinates.
                activity?.let { activity ->
                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        requireView().findViewById<WeatherContainer>(co.zaldaza.android.R.id.weatherContainer).willCheckweatherAuthAndRequest()
                    } else {
                        requireView().findViewById<WeatherContainer>(co.zaldaza.android.R.id.weatherContainer).willRequestGetWeather(null, null)
                    }
                }

            } else {
                // Error handling is skipped when the fragment has no context.
                context?.let {
                    api.basicErrorHandling(it, response)
                }
            }

            // The container is shown again after both success and failure, since it was hidden at
            // the start of the load.
            requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.container).visibility = View.VISIBLE
        }
    }

    /**
     * A null list returns at once and leaves the current order and visibility. Otherwise all
     * eleven sections are hidden, and the list is walked in reverse, moving each recognised view
     * to the top of the container. For ["Weather", "Vote", "HomeMenu"], HomeMenu goes in first,
     * then Vote above it, then Weather above both, so the screen shows the list order. Unknown
     * types are ignored, and unlisted sections stay hidden below the moved ones.
     */
    private fun componentPositioningSettings(indexLayoutTypes: List<String?>?) {
        if (indexLayoutTypes == null) return

        requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.bannerContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveContainer).visibility = View.GONE
        requireView().findViewById<NewNoticeContainer>(co.zaldaza.android.R.id.newNoticeContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.surveyContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.vendorContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.homeBottomMenuContainer).visibility = View.GONE
        requireView().findViewById<WeatherContainer>(co.zaldaza.android.R.id.weatherContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.localGovContainer).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.coronaContainer).visibility = View.GONE
        requireView().findViewById<MaintenanceFeeContainer>(co.zaldaza.android.R.id.maintenanceFeeContainer).visibility = View.GONE
        requireView().findViewById<MarketsContainer>(co.zaldaza.android.R.id.marketContainer).visibility = View.GONE

        indexLayoutTypes.reversed().forEachIndexed { index, it ->
            val view: View? = when (it) {
                "NoticeBoard" -> {
                    requireView().findViewById<NewNoticeContainer>(co.zaldaza.android.R.id.newNoticeContainer)
                }
                "CommerceBanners" -> {
                    requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.bannerContainer)
                }
                "MoveReservation" -> {
                    requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.moveContainer)
                }
                "HomeMenu" -> {
                    requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.homeBottomMenuContainer)
                }
                "Vendor" -> {
                    requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.vendorContainer)
                }
                "Vote" -> {
                    requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.surveyContainer)
                }
                "Weather" -> {
                    requireView().findViewById<WeatherContainer>(co.zaldaza.android.R.id.weatherContainer)
                }
                "LocalGovNoticeBoard" -> {
                    requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.localGovContainer)
                }
                "CoronaSite" -> {
                    requireView().findViewById<ConstraintLayout>(co.zaldaza.android.R.id.coronaContainer)
                }
                "MaintenanceFee" -> {
                    requireView().findViewById<MaintenanceFeeContainer>(co.zaldaza.android.R.id.maintenanceFeeContainer)
                }
                "LocalMarket" -> {
                    requireView().findViewById<MarketsContainer>(co.zaldaza.android.R.id.marketContainer)
                }
                else -> {
                    null
                }
            }

            view?.let { v ->
                requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.container).removeView(v)
                v.visibility = View.VISIBLE
                // Index 0 of the reversed list is the last listed section, which ends up at the
                // bottom; its bottom margin is set to zero, but only when it is a LinearLayout.
                if (index == 0 && v is LinearLayout) {
                    val params = v.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0)
                    v.layoutParams = params
                }
                requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.container).addView(v, 0)
            }
        }
    }

    /**
     * Builds rows of four menu items. A null or empty list returns before the old grid is cleared.
     * Otherwise the item count is rounded up to a multiple of four, and the extra slots are filled
     * with blank inflated items so every row has four equal cells.
     */
    private fun menuSectionSetup(menuList: List<HomeMenu>?) {
        if (menuList.isNullOrEmpty()) return
        val predefinedItems = PredefinedMenu.menuSet()

        // Cleared on each load so a reload does not add a second grid.
        requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.homeBottomMenuContainer).removeAllViews()

        // 한 줄에 4개씩 채우도록 개수를 4의 배수로 올림
        val menuLoopSize = ((menuList.size - 1) / 4 + 1) * 4
        var currentRow: LinearLayout? = null
        for (i in 0 until menuLoopSize) {
            // A new horizontal row starts at every fourth slot; every row after the first gets an
            // 8 dp top margin.
            if (i % 4 == 0) {
                currentRow = LinearLayout(context)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                if (i != 0) {
                    params.topMargin = 8.px
                }
                currentRow.layoutParams = params
                currentRow.orientation = LinearLayout.HORIZONTAL

                requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.homeBottomMenuContainer).addView(currentRow)
            }

            // The grid container is passed as parent so the item's layout parameters resolve, but
            // the item is not attached here.
            val v = layoutInflater.inflate(
                R.layout.item_homemenu,
                requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.homeBottomMenuContainer),
                false
            )

            // Slots past the end of the list get no data and no click listener, so they stay blank
            // and inert.
            menuList.getOrNull(i)?.let { homeMenu ->
                val titleTextView = v.findViewById<TextView>(co.zaldaza.android.R.id.itemHomemenuTextView)
                val icon = v.findViewById<ImageView>(co.zaldaza.android.R.id.itemHomemenuImageView)

                // The predefined entry for the menu type provides the default text, link and icon.
                val predefinedItem = predefinedItems[homeMenu.type]

                // Server text comes first, then the predefined text, then an empty string.
                val title = homeMenu.text ?: predefinedItem?.text.orEmpty()
                val imgURL = homeMenu.iconURL
                val linkURL = homeMenu.linkURL ?: predefinedItem?.linkURL

                // Every status other than Enabled renders the item at 30% opacity.
                v.alpha = if (homeMenu.status == HomeMenuStatus.Enabled) 1.0f else 0.3f

                titleTextView.text = title

                // Any URL starting with "http" (which includes https) is loaded remotely.
                // Otherwise the predefined icon is used; with neither, the layout's default image
                // remains.
                if (imgURL != null && imgURL.startsWith("http")) {
                    Glide.with(requireContext())
                        .load(imgURL)
                        .fallback(R.drawable.error_placeholder_128_px)
                        .transition(withCrossFade())
                        .into(icon)
                } else if (predefinedItem != null) {
                    icon.setImageResource(predefinedItem.imgFileRes)
                }

                // Enabled items log the tap and then navigate; Preparing and NoUse show their
                // toasts; any other status does nothing.
                v.setOnClickListener {
                    if (homeMenu.status == HomeMenuStatus.Enabled) {
                        try {
                            context?.let { context ->
                                AnalyticsWebInterface(context).logEvent(
                                    FirebaseAnalytics.Event.SELECT_CONTENT,
                                    mapOf(
                                        FirebaseAnalytics.Param.CONTENT_TYPE to homeMenu.type,
                                        FirebaseAnalytics.Param.ITEM_ID to homeMenu.text,
                                        "from" to "Home-Menu"
                                    )
                                )

                                // App links read the "link" and "storeLink" query parameters from
                                // the server's own linkURL. If the URL or the link parameter is
                                // missing, the code returns silently after logging.
                                if (homeMenu.type == "AppLink") {
                                    val webLink = homeMenu.linkURL ?: return@let
                                    val url = Uri.parse(webLink)
                                    val link = url.getQueryParameter("link") ?: return@let
                                    val storeLink = url.getQueryParameter("storeLink")

                                    // The value the fallback receives is used as the package id
                                    // for the store page.
                                    context.openExternalApp(link, storeLink) {
                                        Toast.makeText(context, "앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$it")))
                                    }
                                } else if (linkURL != null) {
                                    // Other types open the merged link, whether from the server or
                                    // the predefined entry, titled with the merged text.
                                    WebViewActivity.pushWebView(linkURL, title, context)
                                }
                            }

                        } catch (e: Exception) {
                            // Any exception during logging or navigation is only written to the
                            // log; the user sees nothing.
                            log.error(e.message, e)
                        }



                    } else if (homeMenu.status == HomeMenuStatus.Preparing) {
                        Toast.makeText(requireContext(), "추후 지원 예정입니다", Toast.LENGTH_SHORT).show()
                    } else if (homeMenu.status == HomeMenuStatus.NoUse) {
                        Toast.makeText(requireContext(), "이 단지에서 해당 기능은 사용되지 않습니다", Toast.LENGTH_SHORT).show()
                    }
                }

            }

            // The row is never null here because slot 0 always creates one.
            currentRow?.addView(v)
        }
    }

    /**
     * The slider is created only on the first call with an attached activity: it initialises
     * Glide-based image loading, fills the slider container, and sets the indicators and a 5000 ms
     * interval. Every call installs a new adapter, turns looping on only when there is more than
     * one banner, and resets the click handler.
     */
    private fun setupSlider(commerceBannersContent: List<LayoutContent>) {
        if (slider == null && activity != null) {
            Slider.init(GlideImageLoadingService(requireContext()))

            slider = Slider(activity!!)
            requireView().findViewById<LinearLayout>(co.zaldaza.android.R.id.sliderContainer).addView(slider, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            slider?.setAnimateIndicators(true)
            slider?.setIndicatorSize(8.px)
            slider?.setSelectedSlideIndicator(resources.getDrawable(R.drawable.banner_indicator_selected))
            slider?.setUnSelectedSlideIndicator(resources.getDrawable(R.drawable.banner_indicator_unselected))
            slider?.setInterval(5000)
        }

        val adapter = HomeBannerSliderAdapter(commerceBannersContent)
        slider?.setAdapter(adapter)
        slider?.setLoopSlides(commerceBannersContent.size > 1)
        // getOrNull ignores out-of-range positions, and a banner without a link does nothing when
        // tapped.
        slider?.setOnSlideClickListener { position ->
            adapter.items.getOrNull(position)?.let {
                it.link?.let { link ->
                    WebViewActivity.pushWebView(link, it.title, context)
                }
            }
        }
    }
}
