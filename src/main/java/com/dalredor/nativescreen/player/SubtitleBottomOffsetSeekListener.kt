/*
 * Maps seek bar progress onto a subtitle bottom offset in dp, stores it on the view, shows it in a
 * label and restyles the subtitles.
 */
package com.dalredor.nativescreen.player

import android.widget.SeekBar
import android.widget.TextView

internal class SubtitleBottomOffsetSeekListener(
    private val minOffset: Int,
    private val maxOffset: Int,
    private val view: PlayerScreenView,
    private val valueView: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress counts up from minOffset: with minOffset 10, progress 5 gives 15dp, clamped to
        // maxOffset.
        val value = (progress + minOffset).coerceIn(minOffset, maxOffset)
        if (value == view.subBottomOffsetDp) return
        view.subBottomOffsetDp = value
        valueView.text = "فاصله فعلی: ${value}dp"
        view.applySubtitleStyle()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        view.applySubtitleStyle()
    }
}
