/*
 * Wraps another codec comparator and breaks its ties by comparing decoder names lowercased with
 * Locale.US, so codecs the base ranks equal still get a fixed order.
 */
package com.dalredor.nativescreen.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import java.util.Locale
import kotlin.comparisons.compareValues

internal class LowercaseNameTieBreaker(
    private val base: Comparator<MediaCodecInfo>
) : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int {
        val result = base.compare(a, b)
        if (result != 0) return result
        return compareValues(a.name.lowercase(Locale.US), b.name.lowercase(Locale.US))
    }
}
