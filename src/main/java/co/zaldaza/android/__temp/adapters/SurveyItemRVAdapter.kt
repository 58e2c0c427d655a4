/*
 * Each row is one question. bind points a recycled Holder at a SurveyItem and rebuilds its option
 * buttons from scratch, so a row keeps no buttons from an earlier item. The user's typing and
 * choices are written straight into the SurveyItem objects the adapter was given, so the caller
 * reads the answers back from items. The text watcher is added once per Holder and writes to
 * whichever item is bound at that moment.
 */
package co.zaldaza.android.__temp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.model.survey.SurveyAnswerType
import co.zaldaza.android.model.survey.SurveyItem
import co.zaldaza.android.model.survey.SurveyOption

/**
 * The questions of one survey. A Text item writes its answer into item.editText; a Single item
 * keeps its one choice, any other item up to maximumSelectCount choices, in item.selectedOptions.
 * With answerVisible (already answered or closed) all is read only: the user's own choices are
 * checked and each option shows how many chose it.
 */
class SurveyItemRVAdapter(
    val context: Context,
    val items: List<SurveyItem>,
    val answerVisible: Boolean
) : RecyclerView.Adapter<SurveyItemRVAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_survey_question, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val question = itemView.findViewById<TextView>(R.id.questionText)
        private val answerEdit = itemView.findViewById<EditText>(R.id.answerEdit)
        private val optionGroup = itemView.findViewById<RadioGroup>(R.id.optionGroup)
        private var item: SurveyItem? = null

        init {
            answerEdit.doAfterTextChanged { item?.editText = it.toString() }
        }

        fun bind(item: SurveyItem) {
            // Set before setText below, whose text callback then writes into this item rather than
            // the previous one; a null editText comes back as an empty string.
            this.item = item
            question.text = "${item.order}. ${item.text}"
            val isText = item.answerType == SurveyAnswerType.Text
            answerEdit.visibility = if (isText) View.VISIBLE else View.GONE
            answerEdit.setText(item.editText)
            answerEdit.isEnabled = !answerVisible
            optionGroup.removeAllViews()
            if (!isText) item.options.orEmpty().forEach { optionGroup.addView(optionButton(item, it)) }
        }
    }

    private fun optionButton(item: SurveyItem, option: SurveyOption): CompoundButton {
        val button = if (item.answerType == SurveyAnswerType.Single) RadioButton(context) else CheckBox(context)
        button.text = if (answerVisible) "${option.text}  (${option.answerCount}명)" else option.text
        // When answers are shown, the server's selected flag decides; otherwise the local choices
        // are matched by id.
        button.isChecked = if (answerVisible) option.selected == true else item.selectedOptions.any { it?.id == option.id }
        button.isEnabled = !answerVisible
        // Registered after isChecked is set, so the initial state adds or removes nothing.
        button.setOnCheckedChangeListener { _, checked ->
            if (!checked) {
                item.selectedOptions.removeAll { it?.id == option.id }
            } else if (item.answerType == SurveyAnswerType.Single) {
                item.selectedOptions.clear()
                item.selectedOptions.add(option)
            } else if (item.maximumSelectCount > 0 && item.selectedOptions.size >= item.maximumSelectCount) {
                button.isChecked = false
                Toast.makeText(context, "최대 ${item.maximumSelectCount}개까지 선택할 수 있습니다.", Toast.LENGTH_SHORT).show()
            } else {
                item.selectedOptions.add(option)
            }
        }
        return button
    }
}
