/*
 * Menu callback that hands the fixed key "forward" to the supplied onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Переслать». */
internal class MessageMenuForward(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("forward")
    }
}
