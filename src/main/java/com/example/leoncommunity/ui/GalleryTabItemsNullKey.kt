/*
 * Key function that ignores its item and always returns null.
 */
package com.example.leoncommunity.ui

/* ---- Galleria in-app -------------------------------------------------- */

internal object GalleryTabItemsNullKey : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
