package com.dalredor.nativescreen.archive

import android.widget.TextView

// Toggles the 4K filter and restyles the chip to match.
internal class K4ChipCallback(
    private val draft: ExploreFilters,
    private val view: ArchiveExploreScreenView,
) : (TextView) -> Unit {
    override fun invoke(chip: TextView) {
        // Same colours as the dubbed chip. Styling reads the flipped value, so keep the toggle
        // first.
        draft.k4 = !draft.k4
        chip.background = if (draft.k4) view.roundedBg(0xFFF5AD11.toInt(), 0x00FFFFFF, view.dp(999))
        else view.roundedBg(0x111C2633, 0x3A4E6074, view.dp(999))
        chip.setTextColor(if (draft.k4) 0xFF14191C.toInt() else 0xE8FFFFFF.toInt())
    }
}
