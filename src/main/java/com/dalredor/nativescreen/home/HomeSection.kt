/*
 * Defines the home screen's section kinds, each carrying a stable id made from either a fixed
 * value or an offset plus an index.
 */
package com.dalredor.nativescreen.home

import com.dalredor.nativescreen.cinematic.CinematicMovie

/**
 * Ids stay distinct only while each index stays below 1000.
 */
internal sealed class HomeSection(val stableId: Long) {
  class Text(val text: String, index: Int) : HomeSection(1000L + index)
  class Spacer(index: Int) : HomeSection(3000L + index)
  class Cinematic(val items: List<CinematicMovie>) : HomeSection(2L)
  class Hero(val items: List<HomeItem>, val title: String?) : HomeSection(1L)
  class Row(
    val widgetType: String,
    val title: String?,
    val items: List<HomeItem>,
    val sParams: String?,
    index: Int,
  ) : HomeSection(2000L + index)
}
