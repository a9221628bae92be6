/*
 * Parsed result with five taxonomy sections, each null when absent or empty.
 */
package com.dalredor.nativescreen.taxtv

data class TaxTvResponse(
  val category: TaxTvSection?,
  val genre: TaxTvSection?,
  val genreSeries: TaxTvSection?,
  val country: TaxTvSection?,
  val language: TaxTvSection?
)
