/*
 * Menu callback passing the fixed key "pin" to the injected onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Закрепить». */
internal class MessageMenuPin(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("pin")
    }
}
