package com.example.leoncommunity.ui

/** Returns its argument unchanged. */
internal class SecureShotButtonIdentityB : (Int) -> Int {
    /**
     * Same pass-through as IdentityA: the argument is returned as is.
     */
    override fun invoke(awake: Int) = awake
}
