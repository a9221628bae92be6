package com.dalredor.nativescreen.archive

import android.widget.TextView

// Toggles the dubbed filter and restyles the chip to match.
internal class DubbedChipCallback(
    private val draft: ExploreFilters,
    private val view: ArchiveExploreScreenView,
) : (TextView) -> Unit {
    override fun invoke(chip: TextView) {
        draft.dubbed = !draft.dubbed
        // Styling reads the flipped value, so the toggle must come first. Only the draft changes
        // here, and nothing reloads.
        chip.background = if (draft.dubbed) view.roundedBg(0xFFF5AD11.toInt(), 0x00FFFFFF, view.dp(999))
        else view.roundedBg(0x111C2633, 0x3A4E6074, view.dp(999))
        chip.setTextColor(if (draft.dubbed) 0xFF14191C.toInt() else 0xE8FFFFFF.toInt())
    }
}
