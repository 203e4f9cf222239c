package com.dynatrace.android.agent.useraction.model

import android.graphics.Rect

/**
 * Represents a Compose layout
 *
 * @property id The unique identifier of the layout.
 * @property role The role of the layout, which can be null.
 * @property area The area of the layout in the view hierarchy from which it originates.
 * @property isClickable Indicates whether the layout is clickable.
 */
data class ComposeLayout(
    val id: Int,
    val role: String?,
    val area: Rect,
    val isClickable: Boolean,
)
