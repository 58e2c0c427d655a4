/*
 * Lists surveys page by page in a RecyclerView, with a tab choosing the set through isActive.
 * loadData asks APIManager for a page and hands it to the adapter's Page, starting from page 0 on
 * a reset or asking for the next page otherwise. A first load, a tab change and a completed survey
 * form all reload from page 0, while reaching the end of the list asks for the next page.
 * isLoading is shared by loadData and the scroll listener so that only one next-page request runs
 * at a time. The adapter derives each row's status from the survey's dates and, on a tap, either
 * shows a toast or opens SurveyDetailActivity for a result.
 */
package co.zaldaza.android.__temp.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.model.Page
import co.zaldaza.android.model.survey.Survey
import co.zaldaza.android.model.survey.SurveyType
import com.google.android.material.tabs.TabLayout
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_survey2.*
import kotlinx.android.synthetic.main.item_survey.view.*
import mu.KotlinLogging
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import android.app.Activity

class SurveyActivity2 : AppCompatActivity() {
    /**
     * Set in onCreate before the first loadData; the scroll listener and loadData both read its
     * page.
     */
    lateinit var adapter: SurveyAdapter
    private val log = KotlinLogging.logger {}
    private val api by lazy { APIManager(this) }
    private val loadingView by lazy { LoadingView(this) }
    // A page is being asked for: the list's end asks for the next one only after its answer.
    private var isLoading = false
    /**
     * Sent with every request, so it must be set before loadData is called.
     */
    var isActive: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey2)
        addBackButton { finish() }
        adapter = SurveyAdapter(this)
        itemRecyclerView.layoutManager = LinearLayoutManager(this)
        itemRecyclerView.adapter = adapter
        actionBarTitle.text ="투표/설문"

        loadData(true)

        surveyTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 gives true; position 1, or a null tab, gives false.
                isActive = (tab?.position ?: 0) == 0
                loadData(true)
            }
        })


        itemRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // At the bottom the next page is appended, once while it is asked for, until the last one.
                if (!itemRecyclerView.canScrollVertically(1) && !adapter.page.isLast && !isLoading) {
                    loadData(false)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy is this step's vertical movement, so a step of 0 hides the divider and any
                // other value shows it.
                actionBarDivider.alpha = if(dy == 0) 0f else 1f
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must equal SURVEY_FORM_COMPLETED, so a reload happens only if
        // SurveyDetailActivity sets that value as its result code.
        if(requestCode == SURVEY_FORM_COMPLETED && resultCode == SURVEY_FORM_COMPLETED) {
            loadData(true)
        }
    }

    private fun loadData(reset: Boolean = false) {
        isLoading = true
        loadingView.start()
        // A reset always asks for page 0; otherwise the Page supplies the next page number.
        api.getSurveys(isActive, if(reset) 0 else adapter.page.nextPage){
            // Cleared on failure too, so reaching the bottom again retries the same page.
            isLoading = false
            loadingView.stop()
            if(it.isSuccess) {
                // hide the list when the first page came back empty
                if((it.result?.pagination?.currentPage ?: 0) == 0 && it.result?.content?.isEmpty() == true) {
                    itemRecyclerView.visibility = View.GONE
                } else {
                    itemRecyclerView.visibility = View.VISIBLE
                }
                // The reset flag is passed on to the Page, and the whole list is redrawn because
                // no changed positions are tracked.
                adapter.page.addItems(it.result, reset)
                adapter.notifyDataSetChanged()
            } else {
                api.basicErrorHandling(this, it, true)
            }

        }
    }


    /**
     * Reads its rows straight from page, which the activity fills, so page and the row count must
     * change together before a notify call.
     */
    class SurveyAdapter(val context: Context, val page: Page<Survey> = Page()) : androidx.recyclerview.widget.RecyclerView.Adapter<SurveyAdapter.SurveyCellViewHolder>() {
        class SurveyCellViewHolder(override val containerView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(containerView), LayoutContainer
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyCellViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_survey, parent, false)
            return SurveyCellViewHolder(v)
        }

        override fun getItemCount(): Int {
            return page.count
        }

        override fun onBindViewHolder(vh: SurveyCellViewHolder, index:Int) {
            val survey =  page.items[index]
            vh.containerView.nameTextView.text = survey.name
            // The click listener uses this same time, so a tap is judged against the time of
            // binding, not the time of the tap.
            val now = Date()

            // Before the start date the row shows the start time, after the end date it shows a
            // fixed ended text, and otherwise it shows the end time; both times use medium date,
            // short time and the Korean locale.
            vh.containerView.statusTextView.text = if(now.before(survey.startDate)) (DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.KOREAN).format(survey.startDate) + "부터 참여 가능")
            else if(now.after(survey.endDate)) "종료됨"
            else "진행중(" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.KOREAN).format(survey.endDate) + " 종료 예정)"
            vh.containerView.countTextView.text  = "${survey.totalAnswerCount}명 참여"

            vh.containerView.item_survey.setOnClickListener {

                // The checks run in order: a survey that has not started is refused for any type,
                // and the "already participated" and "ended" refusals apply only to
                // SurveyType.Survey. For example, another type past its end date falls through and
                // opens the detail screen.
                if(now.before(survey.startDate)) {
                    Toast.makeText(context, "아직 ${page.items[index].type?.description}에 참여하실 수 없습니다.", Toast.LENGTH_SHORT).show()

                } else  if(page.items[index].type == SurveyType.Survey && now.before(survey.endDate) && page.items[index].participated!!) {
                    Toast.makeText(context, "이미 ${page.items[index].type?.description}에 참여하셨습니다.", Toast.LENGTH_SHORT).show()

                } else if(page.items[index].type == SurveyType.Survey && now.after(survey.endDate)) {
                    Toast.makeText(context, "이미 종료된 ${page.items[index].type?.description}입니다.", Toast.LENGTH_SHORT).show()

                } else  {
                    (context as Activity).startActivityForResult(Intent(context, SurveyDetailActivity::class.java).apply {
                        putExtra("surveyIdx", page.items[index].id)
                    }, SURVEY_FORM_COMPLETED)
                }
            }
        }
    }


}

/**
 * Serves as both the request code and the expected result code in onActivityResult.
 */
const val SURVEY_FORM_COMPLETED = 5
