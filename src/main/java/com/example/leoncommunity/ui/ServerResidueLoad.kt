/*
 * Loads what the current view shows and hands it to one callback. Tab 0 gets the user's own report
 * and then the auditor flag; other tabs get the picked person's report, or the people list when
 * nobody is picked.
 */
package com.example.leoncommunity.ui

import android.content.Context

suspend fun serverResidueLoad(
    ctx: Context,
    picked: Residue.Person?,
    tab: Int,
    onMine: (Residue.Report) -> Unit,
    onAuditor: (Boolean) -> Unit,
    onTheirs: (Residue.Report) -> Unit,
    onPeople: (List<Residue.Person>) -> Unit,
) {
    val pickedSnapshot = picked
    if (tab == 0) {
        val (report, canAudit) = Residue.mine(ctx)
        onMine(report)
        onAuditor(canAudit)
    } else if (pickedSnapshot != null) {
        onTheirs(Residue.of(ctx, pickedSnapshot.id))
    } else {
        onPeople(Residue.people(ctx))
    }
}
