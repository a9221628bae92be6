/*
 * Orders decoders by a single rank, so codecs of equal rank compare as equal and are left to a
 * stable sort or a wrapping tie-breaker.
 */
package com.dalredor.nativescreen.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import kotlin.comparisons.compareValues

internal class StableCodecComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int {
        // Software and platform decoders sort first, then hardware-accelerated, then the rest.
        fun rank(info: MediaCodecInfo): Int {
            val name = info.name
            return when {
                // Checks run in order, so a software-only c2.android. decoder ranks 0, not 1.
                info.softwareOnly -> 0
                name.startsWith("omx.google.", ignoreCase = true) -> 0
                name.startsWith("c2.android.", ignoreCase = true) -> 1
                info.hardwareAccelerated -> 2
                else -> 3
            }
        }
        return compareValues(rank(a), rank(b))
    }
}
