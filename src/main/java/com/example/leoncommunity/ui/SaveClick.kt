/*
 * Saves the edited name and bio: it marks saving, clears the old error, then in a coroutine sends
 * trimmed values through Api.updateProfile. On success it stores the returned profile, shows a
 * toast and calls onSaved; on failure it records the error message. The saving flag is cleared
 * either way.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveClick(
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val ctx: Context,
    private val nameState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val profileState: MutableState<Profile?>,
    private val onSaved: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Set synchronously so saving shows before the coroutine runs.
        savingState.value = true
        errorState.value = null
        scope.launch {
            try {
                val p = Api.updateProfile(
                    ctx,
                    name = nameState.value.trim(),
                    bio = bioState.value.trim(),
                )
                profileState.value = p
                Toast.makeText(ctx, "Profile saved", Toast.LENGTH_SHORT).show()
                onSaved()
            } catch (e: Exception) {
                // A null message falls back to a plain notice.
                errorState.value = e.message ?: "Couldn't save your profile"
            } finally {
                // Runs on success and failure alike, so the saving flag never stays set.
                savingState.value = false
            }
        }
    }
}
