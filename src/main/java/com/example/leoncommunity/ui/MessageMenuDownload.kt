/*
 * Menu callback that hands the fixed key "download" to the supplied onAction.
 */
package com.example.leoncommunity.ui

/** Отправляет действие «Скачать». */
internal class MessageMenuDownload(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("download")
    }
}
