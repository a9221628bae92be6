/*
 * Returns the first non-null image field: wallpaper first when wide, otherwise thumbnail first.
 */
package com.dalredor.nativescreen.home

internal fun pickImg(item: HomeItem, preferWide: Boolean): String? =
    if (preferWide) item.wallpaper ?: item.bg ?: item.thumbnail
    else item.thumbnail ?: item.wallpaper ?: item.bg
