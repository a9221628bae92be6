package com.dalredor.nativescreen.single

import android.widget.LinearLayout
import android.widget.TextView

internal class AddChoiceRowToggle(
        private val choice: SingleScreenView.MyListChoice,
        private val add: Boolean,
        private val action: TextView,
        private val view: SingleScreenView,
        private val row: LinearLayout,
) : (Boolean) -> Unit {
    /**
     * Only a checked event changes membership; an uncheck leaves contains as it is, yet the row is
     * still re-rendered.
     */
    override fun invoke(checked: Boolean) {
        if (checked) choice.contains = add
        SingleScreenView.renderMembership(action, choice, view, row)
    }
}
