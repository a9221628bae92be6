/*
 * Provides view-tree helpers for the account tests that find and click only visible, non-editable
 * text. They walk the tree depth-first with the root first.
 */
package com.dalredor.account

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/** Every view under this one, itself first. */
internal fun View.tree(): List<View> =
  if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

/** The texts on screen under this view. */
internal fun View.shownTexts(): List<String> =
  tree().filterIsInstance<TextView>().filter { it.isShown && it !is EditText }.map { it.text.toString() }

/**
 * Matches the whole text exactly; hidden views and EditText contents never match.
 */
internal fun View.shownText(text: String): TextView? =
  tree().filterIsInstance<TextView>().firstOrNull { it.isShown && it !is EditText && it.text.toString() == text }

internal fun View.hasText(text: String): Boolean = shownText(text) != null

/**
 * Throws when no visible field has that hint.
 */
internal fun View.input(hint: String): EditText =
  tree().filterIsInstance<EditText>().first { it.isShown && it.hint?.toString() == hint }

/** Clicks the nearest view that takes clicks, from the first such text up. */
internal fun View.click(text: String) {
  // Every visible exact match is tried in tree order, so a later match can be clicked when an
  // earlier one has no clickable ancestor.
  val matches = tree().filterIsInstance<TextView>().filter { it.isShown && it !is EditText && it.text.toString() == text }
  for (match in matches) {
    var v: View? = match
    // Walks up the parents, so a label inside a clickable row clicks the row.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    if (v != null) { v.performClick(); return }
  }
  // The error lists the visible texts to show what was on screen instead.
  throw AssertionError("no clickable \"$text\" in ${shownTexts()}")
}
