package co.zaldaza.android.view.login

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType

/**
 * Where SplashActivity sends a user who has no apartment authority: the web app's sign-up pending
 * page (WebAppURLType.Unauthorized), in WebAppActivity, which takes this screen's place.
 */
class NoAuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, WebAppActivity::class.java).putExtra("webAppURLType", WebAppURLType.Unauthorized))
        // Finished at once, so back from the web app does not land here and start it again.
        finish()
    }
}
