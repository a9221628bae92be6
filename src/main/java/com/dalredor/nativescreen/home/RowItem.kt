package com.dalredor.nativescreen.home

/** A poster card or a "more" card in a row. */
internal sealed class RowItem(val id: Long) {
  class Item(val data: HomeItem) : RowItem(data.postId ?: (data.title ?: data.faName ?: "").hashCode().toLong())
  /**
   * The 9e9 offset keeps More ids above any Int-range title-hash id.
   */
  class More(val title: String, val params: String) : RowItem(9_000_000_000L + (title.ifBlank { "more" }).hashCode())
}
