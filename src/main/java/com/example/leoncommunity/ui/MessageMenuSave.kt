/*
 * Menu callback passing the fixed key "save" to the injected onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Сохранить». */
internal class MessageMenuSave(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("save")
    }
}
