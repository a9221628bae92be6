/*
 * Slider items that lack an id, a title or any image are dropped, and a widget that yields nothing
 * adds no section. Text and row indexes count only emitted sections, so their ids stay
 * consecutive, and other widget types add nothing.
 */
package com.dalredor.nativescreen.home

import com.dalredor.nativescreen.cinematic.CinematicMovie

/**
 * Maps home widgets to sections: a cinematic section built from the first slider widget,
 * followed by the text and carousel sections in widget order.
 */
internal object HomeSectionBuilder {
  fun build(widgets: List<HomeWidget>): List<HomeSection> {
    val out = mutableListOf<HomeSection>()

    val cinematic = widgets
      .firstOrNull { it.type == "slider" }
      ?.data
      ?.mapNotNull { item ->
        val id = item.postId ?: return@mapNotNull null
        // The title falls back to faName when it is blank or missing.
        val title = item.title?.takeIf { it.isNotBlank() } ?: item.faName?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val faName = item.faName?.takeIf { it.isNotBlank() } ?: ""
        // If only bg is set, cover and wallpaper both become bg.
        val cover = item.thumbnail ?: item.wallpaper ?: item.bg ?: return@mapNotNull null
        val wallpaper = item.wallpaper ?: item.bg ?: item.thumbnail ?: return@mapNotNull null
        // For example, "Drama | Crime/Drama" becomes [Drama, Crime]; at most three are kept, and
        // an empty list falls back to Drama.
        val genres = item.genre?.trim().orEmpty().replace('،', ',').replace('|', ',').replace('/', ',')
          .split(',').map { it.trim() }.filter { it.isNotBlank() }.distinct().take(3).ifEmpty { listOf("Drama") }
        // A missing or unparseable rate gives 0.0, and out-of-range values are clamped, so 12
        // becomes 10.
        val rate = item.imdbRate?.toDoubleOrNull()?.coerceIn(0.0, 10.0) ?: 0.0
        CinematicMovie(id, title, faName, cover, wallpaper, genres, rate)
      }
      .orEmpty()
    if (cinematic.isNotEmpty()) out += HomeSection.Cinematic(cinematic)

    var textIdx = 0
    var rowIdx = 0
    widgets.forEach { widget ->
      when (widget.type) {
        "text" -> {
          val text = widget.text?.trim().orEmpty()
          if (text.isNotEmpty()) { out += HomeSection.Text(text, textIdx); textIdx++ }
        }
        "carousel", "seriescarousel" -> {
          val items = widget.data.filter { it.postId != null }
          if (items.isNotEmpty()) {
            out += HomeSection.Row(widget.type, widget.title, items, widget.sParams, rowIdx)
            rowIdx++
          }
        }
      }
    }
    return out
  }
}
