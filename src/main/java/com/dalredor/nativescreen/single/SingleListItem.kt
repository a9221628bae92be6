/*
 * Holds a list's id, optional text fields and its preview posts.
 */
package com.dalredor.nativescreen.single

data class SingleListItem(
    val listId: Long,
    val title: String?,
    val author: String?,
    val date: String?,
    val type: String?,
    val preview: List<SingleListPreviewItem>,
)
