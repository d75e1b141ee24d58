/*
 * Transition for switching content on a Boolean state: incoming content grows from 40% scale while
 * fading in, and outgoing content shrinks and fades out.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object ContentSwitchTransition : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    /**
     * The scope is unused, so both switch directions look alike; the exit is 40 ms shorter.
     */
    override fun invoke(
        t: AnimatedContentTransitionScope<Boolean>,
    ): ContentTransform =
        (scaleIn(tween(220), initialScale = 0.4f) + fadeIn(tween(220))) togetherWith
            (scaleOut(tween(180), targetScale = 0.4f) + fadeOut(tween(180)))
}
