package unnamed

import me.shouheng.compress.Compress
import me.shouheng.compress.strategy.compress.Compressor

/** Picks the compression strategy: hands this Compress's bitmap, quality, target folder and listener to it. */
fun Compress.algorithm(strategy: Compressor): Compressor = strategy.setCompress(this)
