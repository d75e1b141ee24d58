/*
 * Menu callback passing the fixed action key "copy" to the injected onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Скопировать». */
internal class MessageMenuCopy(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("copy")
    }
}
