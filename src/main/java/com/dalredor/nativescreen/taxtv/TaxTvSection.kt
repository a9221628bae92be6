/*
 * Groups a titled list of TaxTvItem entries into one section.
 */
package com.dalredor.nativescreen.taxtv

data class TaxTvSection(val title: String, val items: List<TaxTvItem>)
