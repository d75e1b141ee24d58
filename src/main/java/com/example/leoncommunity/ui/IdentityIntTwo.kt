/*
 * Private identity mapping on Int: each value comes back as itself.
 */
package com.example.leoncommunity.ui

private object IdentityIntTwo : Function1<Int, Int> { override fun invoke(p1: Int): Int = p1 }
