/*
 * Private object that returns its Int argument unchanged, so invoke(7) gives 7.
 */
package com.example.leoncommunity.ui

private object IdentityIntOne : Function1<Int, Int> { override fun invoke(p1: Int): Int = p1 }
