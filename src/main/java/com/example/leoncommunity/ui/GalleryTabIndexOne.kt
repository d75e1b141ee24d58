/*
 * Maps an index within a bucket to itself, unchanged.
 */
package com.example.leoncommunity.ui

internal object GalleryTabIndexOne : kotlin.jvm.functions.Function1<Int, Int> {
    override fun invoke(indexInBucket: Int): Int = indexInBucket
}
