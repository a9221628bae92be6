/*
 * Binds one row section: a title, an optional more link that opens a query listing, and a
 * horizontal poster list whose adapter shares a view pool with other rows. Key-down D-pad up and
 * down inside the list are consumed and forwarded with this row's adapter position, so the outer
 * list can move focus between rows.
 */
package com.dalredor.nativescreen.home

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R

internal class RowVH(
  view: View,
  private val dims: HomeDimens,
  private val sharedPool: RecyclerView.RecycledViewPool,
  private val onOpenSingle: (Long) -> Unit,
  private val onOpenQuery: (String, String) -> Unit,
  private val onRequestUp: (Int) -> Unit,
  private val onRequestDown: (Int) -> Unit,
) : RecyclerView.ViewHolder(view) {
  private val title: TextView = view.findViewById(R.id.section_title)
  private val more: TextView = view.findViewById(R.id.section_more)
  private val list: RecyclerView = view.findViewById(R.id.section_list)
  /**
   * An item click passes on its post id, and items without one do nothing.
   */
  private val adapter = HomeRowItemAdapter(dims, false, false, null, { item: HomeItem -> item.postId?.let(onOpenSingle) }, null)

  // Skip redundant submitItems calls when a view is re-bound to the same data.
  private var lastItemsHash = 0
  private var lastParams: String? = null
  private var lastTitle: String? = null
  private var lastIsWide: Boolean? = null

  init {
    ResourcesCompat.getFont(itemView.context, R.font.iranyekanx_bold)?.let(title::setTypeface)
    ResourcesCompat.getFont(itemView.context, R.font.iranyekanx_medium)?.let(more::setTypeface)

    (title.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
      it.marginStart = dims.pagePad + dims.itemGap / 2
      title.layoutParams = it
    }

    list.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
    list.setHasFixedSize(false)
    list.itemAnimator = null
    // The shared pool lets rows reuse card views from one another.
    list.setRecycledViewPool(sharedPool)
    list.setItemViewCacheSize(12)
    list.addItemDecoration(HorizontalSpaceDecoration(dims.itemGap))
    list.clipToPadding = false
    list.clipChildren = false
    list.setPadding(dims.pagePad, 0, dims.pagePad, 0)
    list.adapter = adapter
    // Events other than key-down return false and stay unhandled.
    list.setOnKeyListener { _, keyCode, event ->
      if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
      when (keyCode) {
        // Returning true keeps the horizontal list from handling vertical moves itself.
        KeyEvent.KEYCODE_DPAD_DOWN -> { onRequestDown(bindingAdapterPosition); true }
        KeyEvent.KEYCODE_DPAD_UP -> { onRequestUp(bindingAdapterPosition); true }
        else -> false
      }
    }
  }

  fun bind(section: HomeSection.Row) {
    title.text = section.title ?: ""

    // Blank parameters count as absent, which hides the more link and clears its click listener.
    val params = section.sParams?.takeIf { it.isNotBlank() }
    more.isVisible = params != null
    more.setOnClickListener(
      if (params == null) null else View.OnClickListener {
        // A blank or missing title falls back to a fixed label.
        onOpenQuery(section.title?.takeIf { it.isNotBlank() } ?: "آرشیو", params)
      }
    )

    // Only series carousels are flagged as wide for the adapter.
    val isWide = section.widgetType == "seriescarousel"

    // Only resubmit the list when the content or layout changed.
    adapter.updateConfig(isWide, null)
    val itemsHash = section.items.hashCode()
    // Because lastIsWide starts as null, the first bind always submits; later binds submit when
    // any of the four cached values differs.
    if (itemsHash != lastItemsHash || section.sParams != lastParams || section.title != lastTitle || lastIsWide != isWide) {
      adapter.submitItems(section.items)
      lastItemsHash = itemsHash
      lastParams = section.sParams
      lastTitle = section.title
      lastIsWide = isWide
    }
  }
}
