/*
 * Shows up to the first five Survey entries, one freshly inflated item_home row each, with the
 * survey name and its start date formatted by FormatUtil.date.
 */
package co.zaldaza.android.__temp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import co.zaldaza.android.R
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.model.survey.Survey

class SurveyItemAdapter(val context: Context, val list: List<Survey>): BaseAdapter() {

    override fun getCount(): Int {
        // Caps the row count, for example 8 surveys give 5 rows and 3 surveys give 3, so getView
        // is only asked for the first five positions.
        if (list.size > 5) return 5
        else return list.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_home, null)
        val titleView = view.findViewById<TextView>(R.id.homeTitle)
        val timeView = view.findViewById<TextView>(R.id.homeTime)

        titleView.text = list[position].name
        timeView.text = FormatUtil.date(list[position].startDate)

        return view
    }

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

}
