package com.dalredor.nativescreen.player

/**
 * The user's player settings from `GET /getPlaySet`, saved one key at a time with
 * `POST /SavePlaysetByKey` (the keys are the property names). Every value travels as text:
 * colours as `#RRGGBB` or `#AARRGGBB`, the subtitle size in sp, the quality as its number
 * ("720") or "auto".
 */
data class Playset(
    val colorSubtitle: String,
    val sizeSubtitle: String,
    val bgSubtitle: String,
    val quality: String,
) {
    companion object {
        /** What the player uses until the user's playset arrives. */
        val DEFAULT = Playset(
            colorSubtitle = "#FFFFFF",
            sizeSubtitle = "18",
            bgSubtitle = "#00000000",
            quality = "auto",
        )
    }
}
