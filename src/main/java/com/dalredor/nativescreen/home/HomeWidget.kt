/*
 * One home widget: its type, optional title, text and query parameters, and its items.
 */
package com.dalredor.nativescreen.home

internal data class HomeWidget(
  val type: String,
  val title: String?,
  val text: String?,
  val data: List<HomeItem>,
  val sParams: String?,
)
