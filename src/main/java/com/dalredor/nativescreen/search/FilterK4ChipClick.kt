/*
 * Toggles the draft's k4 flag when its chip is tapped and restyles the chip to match; only the
 * draft changes, and the host's live filters stay as they were.
 */
package com.dalredor.nativescreen.search

import android.widget.TextView

internal class FilterK4ChipClick(
    private val draft: SearchFilters,
    private val sheetHost: SearchMobileScreenView
) : (TextView) -> Unit {
    override fun invoke(chip: TextView) {
        draft.k4 = !draft.k4
        // Selected chips get a solid accent background, unselected ones a translucent outline
        chip.background = if (draft.k4) sheetHost.roundedBg(0xFFF5AD11.toInt(), 0xFFFFFF, sheetHost.dp(999))
            else sheetHost.roundedBg(0x111C2633, 0x3A4E6074, sheetHost.dp(999))
        chip.setTextColor(if (draft.k4) 0xFF14191C.toInt() else 0xE8FFFFFF.toInt())
    }
}
