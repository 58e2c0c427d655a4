/*
 * Captures a WebView's content by scrolling it one viewport at a time on its message queue and
 * drawing each step into a bitmap. startScreenshot resets page and totalHeight, which each run
 * advances while bitmaps collects captures; assembleBmp then stacks them and hands the result to
 * processScreenshot.
 */
package co.zaldaza.android.view.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.webkit.WebView

import java.util.LinkedList

class WebViewScreenShot(private val processScreenshot: (Bitmap) -> Unit, private val targetView: WebView) {
    var totalHeight: Int = 0
    var page: Int = 0
    private val bitmaps = LinkedList<Bitmap>()

    fun startScreenshot() {
        page = 0
        totalHeight = 0

        val runnable = object : Runnable {

            override fun run() {
                targetView.computeScroll();

                val width = targetView.width
                val viewPortHeight = targetView.height

                page++
                val done = page * viewPortHeight > targetView.contentHeight

                val partialHeight= if (done) {
                    targetView.contentHeight % viewPortHeight
                } else {
                    viewPortHeight
                }

                totalHeight += partialHeight

                // Each capture is page viewports tall, so later captures are larger.
                val bm = Bitmap.createBitmap(width, viewPortHeight * page, Bitmap.Config.ARGB_8888)
                val bigcanvas = Canvas(bm);

                if(viewPortHeight != partialHeight) {
                    // The final slice is shifted up by the part of the viewport past the content.
                    bigcanvas.translate(0f, (-(viewPortHeight - partialHeight)).toFloat())
                }
                targetView.draw(bigcanvas)

                bitmaps.add(bm)
                targetView.scrollTo(0, viewPortHeight * page)

                if (done) {
                    assembleBmp()
                } else {
                    // The next step runs 50 ms later, after the scroll.
                    targetView.postDelayed(this, 50)
                }
            }
        }

        targetView.postDelayed(runnable, 0)
    }

    private fun assembleBmp() {
        // RGB_565 has no alpha, so the canvas is filled white first.
        val bm = Bitmap.createBitmap(targetView.width, totalHeight, Bitmap.Config.RGB_565)
        val bigCanvas = Canvas(bm)
        bigCanvas.drawColor(Color.WHITE)

        // Every capture is drawn at the origin in reverse order, so the earliest one is drawn
        // last.
        for (bitmap in bitmaps.reversed()) {
            bigCanvas.drawBitmap(bitmap, 0f, 0f, null);
            bitmap.recycle();
        }

        processScreenshot(bm)
        // The bitmap is recycled as soon as the callback returns, so processScreenshot must finish
        // with it or copy it.
        bm.recycle()
        bitmaps.clear()
    }
}
