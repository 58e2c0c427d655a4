/*
 * Shows a list of Commerce entries as rows in a ListView. Each getView call inflates a fresh row
 * and wraps it in a Holder that finds the child views. bind then fills in the texts and loads the
 * background image with Glide, center-cropped with rounded top corners. It also makes the button
 * open WebViewActivity on the item's link. The adapter field viewholder keeps only the most
 * recently created Holder.
 */
package co.zaldaza.android.__temp.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.px
import co.zaldaza.android.model.Commerce
import co.zaldaza.android.util.WebViewActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.button.MaterialButton
import com.makeramen.roundedimageview.RoundedImageView

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * list is nullable, but getCount, getView and getItem all dereference it with !!, so the list must
 * be non-null by the time the ListView queries the adapter.
 */
class ReadyCommerceAdapter(val activity: Activity, val list: List<Commerce>?): BaseAdapter() {
    var viewholder: Holder? = null

    override fun getCount(): Int = list!!.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is not reused, so each call builds a new row from the layout and no state
        // from another position can carry over.
        val view = LayoutInflater.from(activity).inflate(R.layout.item_commerce_ready, null)

        val holder = Holder(view)
        // Overwritten on every getView call, so it refers only to the last row built.
        viewholder = holder

        holder.bind(list!![position], activity)
        return view
    }

    override fun getItem(position: Int): Commerce = list!![position]

    override fun getItemId(position: Int): Long = position.toLong()

    //<editor-fold desc="Inner Class">
    inner class Holder(itemView: View) {
        val label: TextView = itemView.findViewById(R.id.commerce_label)
        val name: TextView = itemView.findViewById(R.id.commerce_name)
        val vendor: TextView = itemView.findViewById(R.id.commerce_vendor)
        val desc: TextView = itemView.findViewById(R.id.commerce_desc)
        val img: RoundedImageView = itemView.findViewById(R.id.commerce_img)
        val btn: MaterialButton = itemView.findViewById(R.id.commerce_btn)

        fun bind(item: Commerce, ctx: Context) {
            // Only GONE is set here because rows are never recycled, so a visible label keeps the
            // visibility from the inflated layout.
            if (item.labelText.isNullOrBlank()) { label.visibility = View.GONE }
            else { label.text = item.labelText }

            name.text = item.name
            vendor.text = item.vendorName

            desc.text = item.desc

            btn.text = item.buttonText

            // src
            Glide.with(ctx)
                .load(item.bgImageURL)
                .fallback(R.drawable.error_placeholder_128_px)
                .transition(DrawableTransitionOptions.withCrossFade())
                .transform(
                    CenterCrop(),
                    RoundedCornersTransformation(16.px, 0.px, RoundedCornersTransformation.CornerType.TOP)
                )
                .into(img)

            btn.setOnClickListener {
                // link
                val intent = Intent(activity, WebViewActivity::class.java)
                // These three extras are the inputs passed to WebViewActivity, and the item's link
                // is read when the button is tapped.
                intent.putExtra("title", "공동구매")
                intent.putExtra("url", item.link)
                intent.putExtra("fetchCookie", true)
                activity.startActivity(intent)
            }
        }
    }
    //</editor-fold>
}
