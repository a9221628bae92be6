package com.dalredor.nativescreen.querygrid

import android.view.View
import android.widget.LinearLayout

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import kotlin.jvm.internal.Ref

/**
 * Hands every insets pass to screen.applyWindowInsets. The Ref holders are read at callback time,
 * so later reassignment of the overlay is seen.
 */
internal class QueryGridScreenViewInsetsListener(
    private val screen: QueryGridScreenView,
    private val topInset: Ref.IntRef,
    private val header: LinearLayout,
    private val headerHeight: Int,
    private val overlay: Ref.ObjectRef<LinearLayout?>,
    private val actions: LinearLayout,
    private val paddingLeft: Int,
    private val paddingTop: Int,
    private val paddingRight: Int,
    private val paddingBottom: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat = screen.applyWindowInsets(
            topInset,
            header,
            headerHeight,
            overlay,
            actions,
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom,
            view,
            insets
        )
}
