/* Stand-in for me.shouheng.compress.listener.CompressListener (EasyCompressor): the outcome of a compression. */
package me.shouheng.compress.listener;

import java.io.File;

public interface CompressListener {
    void onStart();

    void onSuccess(File result);

    void onError(Throwable throwable);
}
