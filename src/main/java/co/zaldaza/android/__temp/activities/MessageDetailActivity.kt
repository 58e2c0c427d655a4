/*
 * Everything happens in onCreate: the views are filled from the intent's message, the action bar
 * may get a reply button, and the read flag is sent last with an empty callback. No state outlives
 * onCreate except the lazily made APIManager.
 */
package co.zaldaza.android.__temp.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.model.msg.Message

/**
 * One message (extra "message"), marked read on the server when opened; a message that can be
 * answered gets a reply button that opens MessageFormActivity to its sender, quoting its text.
 */
class MessageDetailActivity : AppCompatActivity() {
    private val api by lazy { APIManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        addBackButton { finish() }
        findViewById<TextView>(R.id.actionBarTitle).text = "쪽지"

        // The cast throws if the extra is missing or is not a Message, so every caller must put
        // one under this key.
        val message = intent.getSerializableExtra("message") as Message
        findViewById<TextView>(R.id.name).text = message.from?.nickName
        findViewById<TextView>(R.id.dateTextView).text = FormatUtil.date(message.createdDate)
        findViewById<TextView>(R.id.text).text = message.text

        // Read into a local so that the null check below also covers its use inside the click
        // listener.
        val from = message.from
        if (message.canReply && from != null) {
            // The ?. leaves the listener unset when createActionBarBtn returns null.
            addButtonToActionBar(createActionBarBtn(this, text = "답장", textColor = ContextCompat.getColor(this, R.color.colorPrimary))?.apply {
                setOnClickListener {
                    startActivity(Intent(context, MessageFormActivity::class.java).apply {
                        putExtra("user", from)
                        putExtra("msgText", message.text)
                    })
                }
            })
        }

        // The empty callback drops the answer, so a failed mark shows nothing on screen.
        api.markAsRead(message.id, true) { }
    }
}
