package co.zaldaza.android.view.home

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import co.zaldaza.android.view.board.common.toSimpleString
import java.io.File
import java.io.FileOutputStream

//잘 살아보세 입주예약증 메시지 공유 기능 처리
fun screenshotSharing(context: Context, webView: WebView?, container: ViewGroup) {

    // Runs after WebViewScreenShot produces the bitmap; any exception in saving or sharing is
    // caught below and shown as a toast.
    val onScreenShotGenCompleted: (bitmap: Bitmap) -> Unit = { bitmap: Bitmap ->

        var fileName = "myTown_Photo_" + toSimpleString() + ".png"
        try {
            val file = File(context.externalCacheDir, fileName)
            file.createNewFile()
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()

            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and the share fails.
            val uri = FileProvider.getUriForFile(context, "co.zaldaza.android.fileprovider", file)

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_TITLE, "잘살아보세 입주예약증")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.putExtra(Intent.EXTRA_TEXT, "공유")
            // The chooser callback via IntentSender exists only from API 22, so older devices get
            // the plain chooser with no receiver notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val receiver = Intent(context, ApplicationSelectorReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    receiver,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                context.startActivity(
                    Intent.createChooser(
                        intent, "잘살아보세 입주예약증",
                        pendingIntent.intentSender
                    )
                )

            } else {
                context.startActivity(
                    Intent.createChooser(
                        intent,
                        "잘살아보세 입주예약증"
                    )
                )
            }

            //다시 띄워야함.
            if(webView != null) {
                // Restores the previous-button section's visibility in the page once the share
                // sheet has been launched.
                webView!!.loadUrl("javascript:var y = document.querySelector('.move-reservation-prev-button-section').style.visibility = 'unset';")
            }

        } catch (e: Exception) {
            println(e)
            Toast.makeText(context, "공유에 실패하였습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    // The webView argument is forced non-null here, so a null webView throws before any screenshot
    // starts.
    val WebView = WebViewScreenShot(onScreenShotGenCompleted, webView!!)
    WebView.startScreenshot()
}
