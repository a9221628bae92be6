package com.dalredor.nativescreen.account

/**
 * One row of a drawer panel page (GET /panelPage). type is "title", "actor", "list" or "faq";
 * id is the post or list id (0 when none), name the actor's query name, text a longer body such as
 * an FAQ answer.
 */
data class PanelPageItem(
    val type: String,
    val id: Long,
    val name: String,
    val title: String,
    val subtitle: String,
    val text: String
)
