/*
 * Handles back: if a person is picked, it clears the pick and their report to return to the list;
 * otherwise it calls onBack.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

class ServerResidueBackAction(
    private val onBack: () -> Unit,
    private val picked: MutableState<Residue.Person?>,
    private val theirs: MutableState<Residue.Report?>
) : () -> Unit {
    override operator fun invoke() {
        if (picked.value != null) {
            picked.value = null
            theirs.value = null
        } else {
            onBack()
        }
    }
}
