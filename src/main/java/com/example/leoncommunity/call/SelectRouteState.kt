/*
 * Applies a chosen audio route, setting the speaker flag and route label together.
 */
package com.example.leoncommunity.call

internal fun CallEngine.selectRoute(route: AudioRoute) {
            setState { it.copy(speakerOn = route.isSpeaker, currentRoute = route.label) }
        }
