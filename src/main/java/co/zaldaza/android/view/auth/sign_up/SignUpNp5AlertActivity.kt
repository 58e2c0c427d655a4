/*
 * Shows the sign-up name, apartment and block/house passed in by the caller, then closes with a
 * result code chosen by the pressed button. Each of the four buttons sets a result and finishes,
 * so only one result is returned.
 */
package co.zaldaza.android.view.auth.sign_up

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner

class SignUpNp5AlertActivity : AppCompatActivity() {

    var houseName: String? = null
    var blockName: String? = null
    var realName: String? = null
    var aptName: String? = null
    /**
     * Carries no extras and is sent with every result, so the caller can tell choices apart only
     * by result code.
     */
    val resultIntent = Intent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_np5_alert)

        // A missing extra gives null, and Kotlin's toString on null yields the text "null".
        aptName = intent?.getStringExtra("aptName").toString()
        realName = intent?.getStringExtra("realName").toString()
        houseName = intent?.getStringExtra("houseName").toString()
        blockName = intent?.getStringExtra("blockName").toString()

        findViewById<TextView>(R.id.nameTextView).text = realName
        findViewById<TextView>(R.id.houseTextView).text = aptName
        // Block 101 and house 1203 display as "101동 1203호".
        findViewById<TextView>(R.id.blocksHousesTextView).text = "${blockName}동 ${houseName}호"

        findViewById<ImageButton>(R.id.editNameBtn).setOnThrottleClickListner {
            // 705 here and 706 below are custom codes, distinct from RESULT_OK and
            // RESULT_CANCELED.
            setResult(705, resultIntent)
            finish()
        }

        findViewById<ImageButton>(R.id.editDongHoBtn).setOnThrottleClickListner {
            setResult(706, resultIntent)
            finish()
        }

        findViewById<Button>(R.id.cancelBtn).setOnThrottleClickListner {
            setResult(RESULT_CANCELED, resultIntent)
            finish()
        }

        findViewById<Button>(R.id.okBtn).setOnThrottleClickListner {
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }
}
