/*
 * Binds an empty, unfocusable spacer of fixed height that spans the full width.
 */
package com.dalredor.nativescreen.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class SpacerVH(view: View) : RecyclerView.ViewHolder(view) {
  fun bind() {
    // Converts 92 dp to pixels, so at density 2.0 the height is 184 px.
    val height = (92 * itemView.resources.displayMetrics.density).toInt()
    itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height)
    itemView.isFocusable = false
  }
}
