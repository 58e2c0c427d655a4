/*
 * Stand-in for me.shouheng.compress.strategy.compress.Compressor (EasyCompressor), which the registry does not serve:
 * only the members the app calls. It scales the Compress's bitmap to the maximum width and height and writes it as
 * a JPEG of the Compress's quality into its target folder, on a worker thread; the listener hears on the main
 * looper.
 */
package me.shouheng.compress.strategy.compress;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.shouheng.compress.Compress;
import me.shouheng.compress.listener.CompressListener;

public class Compressor {

    private final Handler main = new Handler(Looper.getMainLooper());
    private Compress compress;
    private float maxWidth;
    private float maxHeight;
    private boolean ignoreIfSmaller;
    private int scaleMode;

    /** What to compress, with its quality, target folder and listener. */
    public Compressor setCompress(Compress compress) {
        this.compress = compress;
        return this;
    }

    /** With the maximum width or height unset (0 or less), the size is kept. */
    public Compressor setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public Compressor setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    /** Keeps a bitmap that is already within the maximum size as it is, rather than enlarging it. */
    public Compressor setIgnoreIfSmaller(boolean ignoreIfSmaller) {
        this.ignoreIfSmaller = ignoreIfSmaller;
        return this;
    }

    /**
     * Which side decides the scale: 0 the side that must shrink the most (the result fits within both maxima),
     * 1 the side that must shrink the least, 2 the width, 3 the height.
     */
    public Compressor setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
        return this;
    }

    public void launch() {
        CompressListener listener = compress.getCompressListener();
        if (listener != null) listener.onStart();
        new Thread(() -> {
            try {
                File result = compress();
                if (listener != null) main.post(() -> listener.onSuccess(result));
            } catch (Throwable t) {
                if (listener != null) main.post(() -> listener.onError(t));
            }
        }, "Compressor").start();
    }

    private File compress() throws IOException {
        Bitmap source = compress.getSrcBitmap();
        float scale = scale(source.getWidth(), source.getHeight());
        Bitmap bitmap = scale == 1f ? source : Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true);
        File dir = compress.getTargetDir() == null ? compress.getContext().getCacheDir() : new File(compress.getTargetDir());
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot make " + dir);
        File file = File.createTempFile("compressed_", ".jpg", dir);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, compress.getQuality(), out)) throw new IOException("Cannot write " + file);
        } finally {
            if (bitmap != source) bitmap.recycle();
        }
        return file;
    }

    private float scale(int width, int height) {
        if (maxWidth <= 0 || maxHeight <= 0) return 1f;
        float byWidth = maxWidth / width;
        float byHeight = maxHeight / height;
        float scale = scaleMode == 0 ? Math.min(byWidth, byHeight) : scaleMode == 1 ? Math.max(byWidth, byHeight)
                : scaleMode == 2 ? byWidth : byHeight;
        return ignoreIfSmaller && scale >= 1f ? 1f : scale;
    }
}
