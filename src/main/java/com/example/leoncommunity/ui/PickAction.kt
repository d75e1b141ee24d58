/*
 * Binds one app to a callback so that a click reports its package name.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.Apps

// 点击条目时回传其包名
internal class PickAction(private val onPick: (String) -> Unit, private val app: Apps.App) {
    fun pick() = onPick(app.pkg)
}
