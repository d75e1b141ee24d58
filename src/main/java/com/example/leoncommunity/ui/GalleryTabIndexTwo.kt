/*
 * Maps the given index to itself, unchanged.
 */
package com.example.leoncommunity.ui

internal object GalleryTabIndexTwo : kotlin.jvm.functions.Function1<Int, Int> {
    override fun invoke(index: Int): Int = index
}
