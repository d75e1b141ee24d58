/*
 * Menu callback that hands the fixed key "delete" to the supplied onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Удалить». */
internal class MessageMenuDelete(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("delete")
    }
}
