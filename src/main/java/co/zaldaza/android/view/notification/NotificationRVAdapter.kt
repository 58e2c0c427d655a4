/*
 * Shows one page of notifications and reacts to taps on them. The adapter reads page.items
 * directly, so whoever fills page must call a notify method afterwards. Each bind rebuilds a row's
 * colours and dot from its Notification's read flag. A tap on an unread item starts the server
 * call that marks it read, then opens its target without waiting for the reply. The reply only
 * updates the row and reports the change through delegate.
 */
package co.zaldaza.android.view.notification

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.__temp.activities.NotificationDetailActivity
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.model.Page
import co.zaldaza.android.model.msg.Notification
import co.zaldaza.android.util.WebViewActivity

/**
 * The notification list: a row shows its subject, text and date, with a dot while unread. A tap
 * marks an unread row read, telling delegate that the unread count changed by -1, and opens what
 * the notification points to: its openUrl (or url) in a web view, otherwise its detail screen.
 */
class NotificationRVAdapter(val context: Context) : RecyclerView.Adapter<NotificationRVAdapter.Holder>() {
    /**
     * Created on the first tap of an unread row, with the adapter's own context.
     */
    private val api by lazy { APIManager(context) }
    val page: Page<Notification> = Page()
    /**
     * Receives the change in the unread count; the only value sent in this file is -1.
     */
    var delegate: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false))

    override fun getItemCount() = page.items.size

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(page.items[position])

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val subject = itemView.findViewById<TextView>(R.id.name)
        private val date = itemView.findViewById<TextView>(R.id.date)
        private val text = itemView.findViewById<TextView>(R.id.text)
        private val readDot = itemView.findViewById<ImageView>(R.id.readDot)

        init {
            // Hidden once per holder, since no notification row fills this image view.
            itemView.findViewById<ImageView>(R.id.image).visibility = View.GONE
        }

        fun bind(item: Notification) {
            subject.text = item.subject
            date.text = FormatUtil.date(item.createdDate)
            text.text = item.text
            val color = ContextCompat.getColor(context, if (item.read) R.color.textDarkGray else R.color.opacity87black)
            subject.setTextColor(color)
            text.setTextColor(color)
            readDot.visibility = if (item.read) View.GONE else View.VISIBLE
            // The listener captures this item, so a recycled row opens the notification it is
            // bound to now, not the one it showed before.
            itemView.setOnClickListener { open(item) }
        }
    }

    private fun open(item: Notification) {
        if (!item.read) {
            api.markAsRead(item.id, false) {
                // Checked again because two quick taps can send two requests before either reply
                // comes back. Only the first successful reply flips the flag and sends -1, so the
                // count drops by one, not two.
                if (it.isSuccess && !item.read) {
                    item.read = true
                    // Every row is rebound because the item's position is not looked up here.
                    notifyDataSetChanged()
                    delegate?.invoke(-1)
                }
            }
        }
        // openUrl wins when both are set. The detail screen opens only when both are null, with
        // the whole item passed as the "notification" extra.
        val link = item.openUrl ?: item.url
        if (link != null) {
            WebViewActivity.pushWebView(link, item.headerTitle, context)
        } else {
            context.startActivity(Intent(context, NotificationDetailActivity::class.java).putExtra("notification", item))
        }
    }
}
