/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer), a PDF renderer on native PDFium: the
 * registry serves only a fork whose API no longer has the 2.x calls the app makes (fitToWidth(),
 * getOptimalPageHeight()), and Android's PdfRenderer does not run under Robolectric. Only the members the app
 * calls. A plain view: it renders no pages, so a loaded document reports no pages and a page height of 0; it keeps
 * the file and settings, reports the load, and hands single taps to the tap listener.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;

public class PDFView extends RelativeLayout {

    private final GestureDetector gestures;
    private File file;
    private int pageCount;
    private int currentPage;
    private OnTapListener onTapListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTapListener != null && onTapListener.onTap(e);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The height of one page fitted to the view's width; no page is rendered, so 0. */
    public float getOptimalPageHeight() {
        return 0f;
    }

    public void fitToWidth() {
        invalidate();
    }

    public void loadPages() {
        invalidate();
    }

    public void jumpTo(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public class Configurator {

        private final File file;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private int defaultPage;
        private boolean annotationRendering;
        private String password;
        private ScrollHandle scrollHandle;
        private OnLoadCompleteListener onLoad;
        private OnTapListener onTap;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            this.onLoad = onLoad;
            return this;
        }

        public Configurator onTap(OnTapListener onTap) {
            this.onTap = onTap;
            return this;
        }

        /** Like the library, reports the load after the call returns, on the main thread. */
        public void load() {
            PDFView.this.file = file;
            pageCount = 0;
            onTapListener = onTap;
            // No page is counted, so jumpTo always lands on page 0 whatever defaultPage is, while
            // the library opens at defaultPage.
            jumpTo(defaultPage);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (onLoad != null) onLoad.loadComplete(pageCount);
            });
        }
    }
}
