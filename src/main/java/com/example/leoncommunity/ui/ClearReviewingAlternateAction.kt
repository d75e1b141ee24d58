/*
 * When invoked, sets the reviewed shot index to null so no shot is shown for review.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ClearReviewingAlternateAction(
    private val reviewingDelegate: MutableState<Int?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        reviewingDelegate.value = null
    }
}
