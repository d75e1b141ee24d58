/*
 * Binds one person to onPick, so a row click passes that person.
 */
package com.example.leoncommunity.ui

class ServerResidueEveryonePick(
    private val onPick: (Residue.Person) -> Unit,
    private val person: Residue.Person
) : () -> Unit {
    override operator fun invoke() = onPick(person)
}
