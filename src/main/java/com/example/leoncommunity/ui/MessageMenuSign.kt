/*
 * Menu callback passing the fixed key "sign" to the injected onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Подписать». */
internal class MessageMenuSign(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("sign")
    }
}
