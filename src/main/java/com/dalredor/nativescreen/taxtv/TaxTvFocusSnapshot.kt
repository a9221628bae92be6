/*
 * Focus position saved before a query screen opens; -1 marks an unknown index.
 */
package com.dalredor.nativescreen.taxtv

data class TaxTvFocusSnapshot(
  val sectionKey: String,
  val itemKey: String,
  val rowIndex: Int = -1,
  val itemIndex: Int = -1
)
