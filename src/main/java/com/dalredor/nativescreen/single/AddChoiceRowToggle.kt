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
     * Only a successful request changes membership; a failed one leaves contains as it is, yet the
     * row is still re-rendered.
     */
    override fun invoke(succeeded: Boolean) {
        if (succeeded) choice.contains = add
        SingleScreenView.renderMembership(action, choice, view, row)
    }
}
