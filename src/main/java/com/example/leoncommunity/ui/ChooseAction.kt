package com.example.leoncommunity.ui

/** "Change photo" action: opens the photo chooser. */
private class ChooseAction(
    private val choose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Delegates unchanged; the caller decides what choosing does.
        choose()
    }
}
