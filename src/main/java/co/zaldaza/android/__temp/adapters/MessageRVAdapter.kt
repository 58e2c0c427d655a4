/*
 * Shows a page of messages in a RecyclerView, binding each row's sender nickname, formatted date,
 * text and avatar. Tapping a row marks that message read, redraws the list, and opens
 * MessageDetailActivity with the message under "message". The row count follows page.items, so the
 * owner must notify the adapter after it changes that list.
 */
package co.zaldaza.android.__temp.adapters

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
import co.zaldaza.android.__temp.activities.MessageDetailActivity
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.model.Page
import co.zaldaza.android.model.msg.Message

import com.bumptech.glide.Glide

/**
 * page defaults to an empty Page, which gives zero rows until items are added.
 */
class MessageRVAdapter(
    val context: Context,
                       val page: Page<Message> = Page()
) : RecyclerView.Adapter<MessageRVAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = page.items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(page.items[position], context)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.name)
        val date = itemView.findViewById<TextView>(R.id.date)
        val text = itemView.findViewById<TextView>(R.id.text)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val readDot = itemView.findViewById<ImageView>(R.id.readDot)

        /**
         * Binds one message; the read state sets the colours and the dot, both ways, as rows are
         * recycled.
         */
        fun bind(item: Message, context: Context) = with(item) {
            name.text = from?.nickName
            date.text = FormatUtil.date(createdDate)
            // Inside with(item), the bare name text is the Message field, so the label has to be
            // reached through this@Holder.
            this@Holder.text.text = this.text
            // Profile images load only when a URL exists; a row without one is cleared of the
            // previous row's image.
            if(from?.profileImageURL != null)
                Glide.with(context).load(from?.profileImageURL).default().into(image)
            else
                Glide.with(context).clear(image)

            itemView.setOnClickListener {
                // The flag is set on the Message object itself, so the full rebind that follows
                // redraws this row in read colours.
                this@with.read = true
                this@MessageRVAdapter.notifyDataSetChanged()
                val intent = Intent(context, MessageDetailActivity::class.java)
                // Here this is the Message, the receiver of with, not the Holder.
                intent.putExtra("message", this)
                context.startActivity(intent)
            }

            println(canReply)
            println(read)
            // A read value of null is treated as unread, giving black text and a visible dot.
            if(read == true) {
                name.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray))
                this@Holder.text.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray))
                readDot.visibility = View.GONE
            } else {
                name.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
                this@Holder.text.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
                readDot.visibility = View.VISIBLE
            }
        }
    }
}
