/*
 * Menu callback that hands the fixed key "quote" to the supplied onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Цитировать». */
internal class MessageMenuQuote(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("quote")
    }
}
