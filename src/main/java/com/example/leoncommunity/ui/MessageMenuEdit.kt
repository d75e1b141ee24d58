/*
 * Menu callback passing the fixed action key "edit" to the injected onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Редактировать». */
internal class MessageMenuEdit(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("edit")
    }
}
