/*
 * Stand-in for me.shouheng.compress.Compress (EasyCompressor), which the registry does not serve: only the members
 * the app calls. Holds what to compress and where the result goes; a strategy (Compressor) does the work, and
 * strategy(...) hands these settings to it.
 */
package me.shouheng.compress;

import android.content.Context;
import android.graphics.Bitmap;

import me.shouheng.compress.listener.CompressListener;
import me.shouheng.compress.strategy.compress.Compressor;

public class Compress {

    private final Context context;
    private final Bitmap srcBitmap;
    private int quality = 75;
    private String targetDir;
    private CompressListener compressListener;

    private Compress(Context context, Bitmap srcBitmap) {
        this.context = context.getApplicationContext();
        this.srcBitmap = srcBitmap;
    }

    public static Compress with(Context context, Bitmap bitmap) {
        return new Compress(context, bitmap);
    }

    /** The JPEG quality, 0 to 100. */
    public Compress setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** The folder of the compressed file; null is the app's cache folder. */
    public Compress setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Compress setCompressListener(CompressListener compressListener) {
        this.compressListener = compressListener;
        return this;
    }

    /** Picks the compression strategy: hands this Compress's bitmap, quality, target folder and listener to it. */
    public Compressor strategy(Compressor strategy) {
        return strategy.setCompress(this);
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getSrcBitmap() {
        return srcBitmap;
    }

    public int getQuality() {
        return quality;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public CompressListener getCompressListener() {
        return compressListener;
    }
}
