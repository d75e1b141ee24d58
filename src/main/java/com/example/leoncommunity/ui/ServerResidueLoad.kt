package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun serverResidueLoad(
    ctx: Context,
    picked: MutableState<Residue.Person?>,
    tab: MutableState<Int>,
    mine: MutableState<Residue.Report?>,
    auditor: MutableState<Boolean>,
    theirs: MutableState<Residue.Report?>,
    people: MutableState<List<Residue.Person>>
) {
    // Reads picked once, so the null check and the id use the same value.
    val pickedSnapshot = picked.value
    // Tab 0 loads your own report; other tabs load the picked person's report, or the list when no
    // one is picked.
    if (tab.value == 0) {
        val (report, canAudit) = Residue.mine(ctx)
        mine.value = report
        auditor.value = canAudit
    } else if (pickedSnapshot != null) {
        theirs.value = Residue.of(ctx, pickedSnapshot.id)
    } else {
        people.value = Residue.people(ctx)
    }
}
