/*
 * One taxonomy term; the parser only builds one with a non-blank termId.
 */
package com.dalredor.nativescreen.taxtv

data class TaxTvItem(
  val termId: String,
  val taxonomy: String?,
  val slug: String?,
  val name: String?,
  val count: Int?,
  val image: String?
)
