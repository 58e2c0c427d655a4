/*
 * Stand-in for com.vansuita.pickimage.bean.PickResult (PickImage), which the registry does not serve: only the
 * members the app reads. Either a picture (its uri, bitmap and source) or the error that stopped the pick.
 */
package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;
import android.net.Uri;

import com.vansuita.pickimage.enums.EPickType;

public class PickResult {

    private final Uri uri;
    private final Bitmap bitmap;
    private final EPickType pickType;
    private final Exception error;

    public PickResult(Uri uri, Bitmap bitmap, EPickType pickType, Exception error) {
        this.uri = uri;
        this.bitmap = bitmap;
        this.pickType = pickType;
        this.error = error;
    }

    public Uri getUri() {
        return uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public EPickType getPickType() {
        return pickType;
    }

    public Exception getError() {
        return error;
    }
}
