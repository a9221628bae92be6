/*
 * Toggles the draft's dubbed flag when its chip is tapped and restyles the chip to match; only the
 * draft changes, and the host's live filters stay as they were.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterDubbedChipClick(
    private val draft: SearchFilters,
    private val sheetHost: SearchMobileScreenView
) : (TextView) -> Unit {
    override fun invoke(chip: TextView) {
        draft.dubbed = !draft.dubbed
        // Selected chips get a solid accent background, unselected ones a translucent outline
        chip.background = if (draft.dubbed) sheetHost.roundedBg(0xFFF5AD11.toInt(), 0xFFFFFF, sheetHost.dp(999))
            else sheetHost.roundedBg(0x111C2633, 0x3A4E6074, sheetHost.dp(999))
        // Dark text sits on the accent fill and near-white text on the outline.
        chip.setTextColor(if (draft.dubbed) 0xFF14191C.toInt() else 0xE8FFFFFF.toInt())
    }
}
