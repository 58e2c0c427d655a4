package co.zaldaza.android.__temp.activities

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.pagesOnceAtItsEnd
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitToast
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native survey list; nothing in the code starts it (the home opens the web SurveyActivity), so it is started directly. */
@RunWith(RobolectricTestRunner::class)
class SurveyTest : StandInTest() {

    /**
     * Lays the list out in a 1000 by 3000 box, then returns the first child whose name text equals
     * name; first throws NoSuchElementException when no child matches, including a row that did
     * not fit in that box.
     */
    private fun row(rv: RecyclerView, name: String): View {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.nameTextView).text == name }
    }

    /**
     * Same layout step, then the view holder at adapter position i; the !! fails when that
     * position has no laid-out view.
     */
    private fun question(rv: RecyclerView, i: Int): View {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The i-th child of the question's option group, cast to CompoundButton, so setting isChecked
     * fires the group's listeners.
     */
    private fun option(q: View, i: Int) = q.findViewById<RadioGroup>(R.id.optionGroup).getChildAt(i) as CompoundButton

    @Test
    fun theListEndAsksForTheNextPage() {
        // Start dates are now minus id days (86_400_000 ms is one day), so survey 11 began 11 days
        // ago; every end date is one day ahead, so all nine are still open.
        val now = System.currentTimeMillis()
        (11..19).forEach { server.insert("surveys", mapOf("id" to it, "aptId" to 1, "type" to "Survey", "name" to "설문 $it", "writerId" to 2,
            "startDate" to now - 86_400_000L * it, "endDate" to now + 86_400_000L)) }
        pagesOnceAtItsEnd(SurveyActivity2::class.java)
    }

    @Test
    fun activeSurveyAnsweredThenShownAsParticipatedAndClosedOneRefused() {
        signIn("01011110001", "resident1")
        val list = Robolectric.buildActivity(SurveyActivity2::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.itemRecyclerView)
        // The list starts with two rows.
        await { rv.adapter!!.itemCount == 2 }
        row(rv, "단지 편의시설 만족도 조사").performClick()

        val detail = follow(list, SurveyDetailActivity::class.java)
        val items = detail.findViewById<RecyclerView>(R.id.surveyItemRv)
        await { items.adapter != null }
        settle()
        option(question(items, 0), 1).isChecked = true
        val multi = question(items, 1)
        option(multi, 0).isChecked = true
        option(multi, 1).isChecked = true
        // A third pick exceeds this question's limit of two: a toast shows and the box is
        // unchecked again, as the next assert checks.
        option(multi, 2).isChecked = true
        waitToast("최대 2개까지 선택할 수 있습니다.")
        assertFalse(option(multi, 2).isChecked)
        // Submitting while question 2's text answer is empty is refused with a toast naming the
        // third question and a three-character minimum.
        detail.findViewById<View>(R.id.surveySubmitBtn).performClick()
        waitToast("3문항의 답을 3글자 이상 써주세요")
        question(items, 2).findViewById<EditText>(R.id.answerEdit).setText("주차장이 넓었으면")
        detail.findViewById<View>(R.id.surveySubmitBtn).performClick()
        await { detail.isFinishing }
        // The finished form returns SURVEY_FORM_COMPLETED, which is handed back to the list below.
        assertEquals(SURVEY_FORM_COMPLETED, shadowOf(detail).resultCode)

        // The list reloads on the result; the answered survey is refused.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, SURVEY_FORM_COMPLETED, null)
        // So the count is two: the seeded answer plus this one.
        await { texts(row(rv, "단지 편의시설 만족도 조사")).contains("2명 참여") } // one neighbour had answered
        row(rv, "단지 편의시설 만족도 조사").performClick()
        waitToast("이미 설문조사에 참여하셨습니다.")

        // Tab 1 shows a survey marked as ended; a click on it is refused with a toast.
        list.findViewById<TabLayout>(R.id.surveyTabLayout).getTabAt(1)!!.select()
        await { texts(rv).contains("방문차량 주차 규정 설문") }
        assertTrue(texts(rv).contains("종료됨"))
        row(rv, "방문차량 주차 규정 설문").performClick()
        waitToast("이미 종료된 설문조사입니다.")
    }

    @Test
    fun answeredPollReopensReadOnlyWithItsCountsAndTheUsersChoice() {
        signIn("01011110001", "resident1")
        val list = Robolectric.buildActivity(SurveyActivity2::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.itemRecyclerView)
        await { rv.adapter!!.itemCount == 2 }
        row(rv, "101동 동대표 선출 투표").performClick()
        val vote = follow(list, SurveyDetailActivity::class.java)
        val items = vote.findViewById<RecyclerView>(R.id.surveyItemRv)
        await { items.adapter != null }
        // The second candidate is chosen, so the reopened results show a count of one for it.
        option(question(items, 0), 1).isChecked = true
        vote.findViewById<View>(R.id.surveySubmitBtn).performClick()
        await { vote.isFinishing }

        row(rv, "101동 동대표 선출 투표").performClick() // a poll opens again, as its results
        val results = follow(list, SurveyDetailActivity::class.java)
        val answered = results.findViewById<RecyclerView>(R.id.surveyItemRv)
        await { answered.adapter != null }
        val chosen = option(question(answered, 0), 1)
        // The option text carries the vote count in parentheses after the candidate name.
        assertEquals("기호 2번 이후보  (1명)", chosen.text.toString())
        assertTrue(chosen.isChecked)
        // Reopened results are read-only: the user's choice stays checked but disabled, and the
        // submit button is gone.
        assertFalse(chosen.isEnabled)
        assertEquals(View.GONE, results.findViewById<View>(R.id.surveySubmitBtn).visibility)
    }
}
