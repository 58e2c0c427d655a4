/*
 * Turns a list of residents into RecyclerView rows built from the item_resident layout, one row
 * per entry in list order. Each bound row shows the resident's name and phone plus a registration
 * status made of an icon, a label and a label colour. All of these are set on every bind, so
 * recycled rows never keep an earlier resident's state.
 */
package co.zaldaza.android.view.more

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.model.user.Resident
import co.zaldaza.android.util.DataViewHolder

import kotlinx.android.synthetic.main.item_resident.view.*

class ResidentItemAdapter(val context:Context, val list:List<Resident>):RecyclerView.Adapter<DataViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_resident, parent, false)
        return DataViewHolder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.containerView.apply {
            // Position runs from 0 to list.size - 1, matching getItemCount.
            val user = list.get(position)

            residentName.text = user.realName

            residentPhone.text = user.phone

            // Registered residents get the check, the label and the colour; unregistered rows get
            // the layout's own back, as a reused view may show a registered one.
            if (user.registration) {
                residentCheckImg.setImageResource(R.mipmap.ic_checked_circle_24_px)
                residentCheckText.text = "잘살아보세 가입"
                residentCheckText.setTextColor(ContextCompat.getColor(this@ResidentItemAdapter.context, R.color.colorPrimary))
            } else {
                residentCheckImg.setImageDrawable(null)
                residentCheckText.text = "미가입"
                residentCheckText.setTextColor(ContextCompat.getColor(this@ResidentItemAdapter.context, R.color.textDarkGray))
            }
        }
    }
}
