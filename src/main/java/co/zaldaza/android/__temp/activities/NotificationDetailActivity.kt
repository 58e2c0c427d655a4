/*
 * Shows one notification passed in the Intent, with its formatted creation date and its text, and
 * then reports it as read through APIManager.
 */
package co.zaldaza.android.__temp.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.model.msg.Notification
import kotlinx.android.synthetic.main.activity_notification_detail.*

class NotificationDetailActivity : AppCompatActivity() {
    private val api by lazy { APIManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)
        addBackButton { finish() }
        actionBarTitle.text = "알림"

        // The cast throws if the "notification" extra is missing or has another type.
        val notification = intent.getSerializableExtra("notification") as Notification
        dateTextView.text = FormatUtil.date(notification.createdDate)
        text.text = notification.text

        // The callback is empty, so a failed read report shows nothing to the user.
        api.markAsRead(notification.id, false) { }
    }
}
