/*
 * Lets the user write a message to one other user and send it through APIManager. onCreate reads
 * the recipient User and a text from the launching Intent, shows them, and adds a send button to
 * the action bar that calls submit. submit checks the typed text, posts it while a loading view is
 * shown, and on success clears the field and closes the screen. The user field set in onCreate is
 * read in submit, so submit needs onCreate to have run with a "user" extra.
 */
package co.zaldaza.android.__temp.activities

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.isValidLength
import co.zaldaza.android.model.user.User
import kotlinx.android.synthetic.main.activity_message_form.*

class MessageFormActivity : AppCompatActivity() {
    private val loadingView by lazy { LoadingView(this) }
    private val api by lazy { APIManager(this) }
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_form)
        addBackButton { finish() }
        actionBarTitle.text = "쪽지 보내기"

        // The cast throws if the "user" extra is missing or is not a User, so every caller must
        // pass one.
        user = intent.getSerializableExtra("user") as User
        val msgText = intent.getStringExtra("msgText")
        name.text = user?.nickName

        text.text = msgText

        addButtonToActionBar(createActionBarBtn(this, R.mipmap.ic_send_24_px, null, ContextCompat.getColor(this, R.color.colorBlack), null)?.apply { setOnClickListener { submit() } })
    }

    fun submit() {
        val text = edit.text.toString()

        // isValidLength is asked with 3 and 5000 as bounds; text it rejects only gets a toast, and
        // no request is made.
        if (!text.isValidLength(3, 5000)) {
            Toast.makeText(this, "내용을 3자이상 적어주세요", Toast.LENGTH_SHORT).show()

        } else {
            loadingView.start()
            // Both force unwraps throw if the user or its id is null.
            api.postMessage(user!!.id!!, text) {
                // The loading view is stopped before branching, so it comes down on success and on
                // failure alike.
                loadingView.stop()
                if (it.isSuccess) {
                    // complete
                    edit.setText("")
                    Toast.makeText(this, "쪽지가 정상정으로 발송되었습니다.", Toast.LENGTH_SHORT).show()
                    finish()

                } else {
                    // On failure the screen stays open and the typed text is kept, so the user can
                    // tap send again.
                    api.basicErrorHandling(this, it)
                }
            }
        }
    }
}
