package com.example.leoncommunity.ui

/** Returns its argument unchanged. */
internal class SecureShotButtonIdentityA : (Int) -> Int {
    /**
     * Any Int, including negative values, comes back unchanged.
     */
    override fun invoke(awake: Int) = awake
}
