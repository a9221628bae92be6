/*
 * Forwards a click to SingleScreenView.handleChoiceClick, passing along the choice, the screen,
 * the request credentials, the text view and the layout fixed at construction, and the clicked
 * view.
 */
package com.dalredor.nativescreen.single

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class ChoiceClickListener(
    private val choice: SingleScreenView.MyListChoice,
    private val screen: SingleScreenView,
    private val apiBase: String,
    private val userId: Long,
    private val sessionToken: String,
    private val textView: TextView,
    private val layout: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View?) {
        SingleScreenView.handleChoiceClick(choice, screen, apiBase, userId, sessionToken, textView, layout, view)
    }
}
