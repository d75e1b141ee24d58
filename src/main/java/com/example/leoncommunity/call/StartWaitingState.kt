/*
 * Copies the poll result's waiting list into the state's knocks.
 */
package com.example.leoncommunity.call

import com.example.leoncommunity.data.Signal

internal fun CallEngine.applyWaiting(r: Signal.PollResult) { setState { it.copy(knocks = r.waiting) } }
