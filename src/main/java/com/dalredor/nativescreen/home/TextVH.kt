/*
 * Holds a text section's view and shows the section's text in its home_text view when bound.
 */
package com.dalredor.nativescreen.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R

internal class TextVH(view: View) : RecyclerView.ViewHolder(view) {
  private val text: TextView = view.findViewById(R.id.home_text)
  fun bind(item: HomeSection.Text) { text.text = item.text }
}
