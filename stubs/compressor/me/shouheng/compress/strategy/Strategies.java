/* Stand-in for me.shouheng.compress.strategy.Strategies (EasyCompressor): the strategies the app picks. */
package me.shouheng.compress.strategy;

import me.shouheng.compress.strategy.compress.Compressor;

public final class Strategies {

    private Strategies() {
    }

    public static Compressor compressor() {
        return new Compressor();
    }
}
