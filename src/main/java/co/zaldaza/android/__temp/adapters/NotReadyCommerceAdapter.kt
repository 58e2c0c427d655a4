/*
 * Adapter for an AdapterView over a nullable Commerce list, showing each item's name and its
 * background image loaded with Glide. getView inflates a new item_commerce_notready row and Holder
 * on every call, then binds the item at that position. list must be non-null whenever the count,
 * an item, or a view is requested, as required by !!.
 */
package co.zaldaza.android.__temp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.px
import co.zaldaza.android.model.Commerce

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import jp.wasabeef.glide.transformations.ColorFilterTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class NotReadyCommerceAdapter(val activity: Activity, val list: List<Commerce>?) : BaseAdapter()
{
    /**
     * Holds only the Holder created by the most recent getView call.
     */
    var viewholder : Holder? = null

    override fun getCount() = list!!.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_commerce_notready, null)
        viewholder = Holder(view)
        viewholder!!.bind(list!![position], activity)
        return view
    }

    override fun getItem(position: Int) = list!![position]

    /**
     * Item ids equal positions, so they are stable only while the list order stays unchanged.
     */
    override fun getItemId(position: Int) = position.toLong()

    inner class Holder(itemView: View) {
        val name = itemView.findViewById<TextView>(R.id.nr_commerce_name)
        val img = itemView.findViewById<ImageView>(R.id.nr_commerce_img)
        fun bind(item: Commerce, ctx: Context) = with(item){
            this@Holder.name.text = this.name

            // The fallback drawable is used when bgImageURL is null. Transforms run in order:
            // centre crop, a colour filter, then top and bottom corner rounding with 16.px radius
            // and 0.px margin. The load cross-fades in.
            Glide.with(ctx)
                .load(bgImageURL)
                .fallback(R.drawable.error_placeholder_128_px)
                .transition(DrawableTransitionOptions.withCrossFade())
                .transform(
                    CenterCrop(),
                    ColorFilterTransformation(Color.parseColor("#7F000000")),
                    RoundedCornersTransformation(
                        16.px, 0.px, RoundedCornersTransformation.CornerType.TOP
                    ),
                    RoundedCornersTransformation(
                        16.px, 0.px, RoundedCornersTransformation.CornerType.BOTTOM
                    )
                ).into(img)
        }
    }
}
