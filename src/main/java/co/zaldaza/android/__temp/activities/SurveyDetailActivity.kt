/*
 * Loads one survey by the "surveyIdx" intent extra, which falls back to 0 when absent, then fills
 * the header views and a RecyclerView adapter from the response. On submit,
 * generateJsonAndValidation reads editText and selectedOptions from the same item objects that
 * were handed to the adapter, builds one JSON object, and posts it with answerSurvey. The adapter
 * is assigned only inside a successful getSurvey callback, so until then survey holds its empty
 * default. A failed response from either call goes to api.basicErrorHandling.
 */
package co.zaldaza.android.__temp.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.__temp.adapters.SurveyItemRVAdapter
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.model.survey.Survey
import co.zaldaza.android.model.survey.SurveyAnswerType

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Shows one survey, lets the user answer it, and posts the answers; a successful post finishes
 * with SURVEY_FORM_COMPLETED.
 */
class SurveyDetailActivity : AppCompatActivity() {

    /**
     * Set only in loadData's success branch; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: SurveyItemRVAdapter

    /**
     * Replaced by the loaded survey; submit takes its id, and validation takes its items.
     */
    private var survey: Survey = Survey()

    /**
     * Both are lazy, so they are built on first use with the activity as context, not during
     * construction.
     */
    private val api by lazy { APIManager(this) }
    private val loadingView by lazy { LoadingView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_detail)

        addBackButton { finish() }
        findViewById<TextView>(R.id.actionBarTitle).text = "투표/설문"
        loadData(intent.getIntExtra("surveyIdx", 0))

        findViewById<RecyclerView>(R.id.surveyItemRv).layoutManager =
            LinearLayoutManager(this)

        findViewById<Button>(R.id.surveySubmitBtn).setOnClickListener { submit() }
    }

    private fun loadData(surveyId: Int) {
        loadingView.start()
        api.getSurvey(surveyId) {
            // The spinner stops before the success check, so it ends on both success and error.
            loadingView.stop()
            if (it.isSuccess) {
                // A successful response with a null result or content leaves the screen unfilled
                // and shows no error.
                it.result?.content?.let { survey ->
                    this.survey = survey

                    // True once the current time is past endDate; an endDate of yesterday gives
                    // true, one of tomorrow gives false.
                    val endDateGone =
                        Date().after(this@SurveyDetailActivity.survey.endDate)

                    val surveyTitle: TextView = findViewById(R.id.surveyTitle)
                    surveyTitle.text = this@SurveyDetailActivity.survey.name

                    val surveyDesc: AppCompatTextView = findViewById(R.id.desc)
                    surveyDesc.text = this@SurveyDetailActivity.survey.description

                    findViewById<TextView>(R.id.countParticipation).text =
                        "${this@SurveyDetailActivity.survey.totalAnswerCount}명 참여중"

                    // Formats the date in the medium style and the time in the short style, using
                    // Korean conventions.
                    val dateStr =
                        DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                            Locale.KOREAN
                        )
                            .format(this@SurveyDetailActivity.survey.endDate)
                    findViewById<TextView>(R.id.dateText).text = "$dateStr 마감"

                    // items and participated must both be non-null in the response, as required by
                    // !!; participated also decides whether answers are shown.
                    adapter = SurveyItemRVAdapter(
                        context = this,
                        items = this@SurveyDetailActivity.survey.items!!,
                        answerVisible = this@SurveyDetailActivity.survey.participated!!
                    )

                    // Already answered or closed: hide the submit button and drop its reserved space
                    if (this@SurveyDetailActivity.survey.participated == true || endDateGone) {
                        val surveySubmitBtn: Button = findViewById(R.id.surveySubmitBtn)
                        surveySubmitBtn.visibility = View.GONE
                        // The cast requires surveyItemLayout's parent to be a CoordinatorLayout;
                        // assigning the params back lets the zero margin take effect.
                        val itemLayout =
                            findViewById<LinearLayout>(R.id.surveyItemLayout)
                        val params =
                            itemLayout.layoutParams as CoordinatorLayout.LayoutParams
                        params.bottomMargin = 0
                        findViewById<LinearLayout>(R.id.surveyItemLayout).layoutParams =
                            params
                    }

                    // Attached after the submit button's visibility is decided, so both change in
                    // the same callback.
                    findViewById<RecyclerView>(R.id.surveyItemRv).adapter = adapter
                }
            } else {
                api.basicErrorHandling(this, it, true)
            }
        }
    }

    private fun submit() {
        // A null result means validation already showed a toast, so nothing is posted.
        val answers = generateJsonAndValidation()
        if (answers != null) {
            loadingView.start()
            api.answerSurvey(survey.id, answers.toString()) {
                loadingView.stop()
                if (it.isSuccess) {
                    // Callers can read SURVEY_FORM_COMPLETED as "answer sent".
                    setResult(SURVEY_FORM_COMPLETED)
                    finish()
                } else {
                    api.basicErrorHandling(this, it, true)
                }
            }
        }
    }

    /**
     * Checks items in list order and returns null at the first invalid one, so only that item's
     * toast appears; otherwise each entry is keyed by item id, e.g.
     * {"12":{"text":"abc"},"13":{"optionId":[4,7]}}.
     */
    private fun generateJsonAndValidation(): JSONObject? {
        val json = JSONObject()
        for (item in survey.items!!) {
            val data: Map<String, Any?> = when (item.answerType) {
                SurveyAnswerType.Text -> {
                    // Counts UTF-16 characters: "ab" is rejected and "abc" is accepted.
                    if (item.editText.length >= 3) mapOf("text" to item.editText)
                    else {
                        Toast.makeText(
                            this,
                            "${item.order}문항의 답을 3글자 이상 써주세요",
                            Toast.LENGTH_SHORT
                        ).show()
                        return null
                    }
                }
                SurveyAnswerType.Single -> {
                    // Even a single-choice answer is sent as a list of option ids; a null option
                    // yields a null id.
                    if (item.selectedOptions!!.isNotEmpty()) mapOf(
                        "optionId" to item.selectedOptions!!.map { it?.id }
                    )
                    else {
                        Toast.makeText(
                            this,
                            "${item.order}문항의 답을 선택해주세요.",
                            Toast.LENGTH_SHORT
                        ).show()
                        return null
                    }
                }
                else -> {
                    // Every other answer type gets the same option-list check and shape as Single.
                    if (item.selectedOptions!!.isNotEmpty()) mapOf(
                        "optionId" to item.selectedOptions!!.map { it?.id }
                    )
                    else {
                        Toast.makeText(
                            this,
                            "${item.order}문항의 답을 선택해주세요.",
                            Toast.LENGTH_SHORT
                        ).show()
                        return null
                    }
                }
            }

            // If two items share an id, the later one overwrites the earlier entry under the same
            // key.
            json.putOpt(
                item.id.toString(),
                JSONObject(data)
            )
        }
        return json
    }
}
