/*
 * Click handler that clears the shown problem by setting its state to null.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class ClearProblem(private val problem: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        problem.value = null
    }
}
