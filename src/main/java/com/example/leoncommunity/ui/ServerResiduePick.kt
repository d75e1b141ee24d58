/*
 * Stores the chosen person as picked and clears the shown report, so the previous person's report
 * is dropped.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

class ServerResiduePick(
    private val picked: MutableState<Residue.Person?>,
    private val theirs: MutableState<Residue.Report?>
) : (Residue.Person) -> Unit {
    override operator fun invoke(person: Residue.Person) {
        picked.value = person
        theirs.value = null
    }
}
