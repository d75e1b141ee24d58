/*
 * Wraps joinCall as a (callId, video) callback. It binds the scope, the busy flag, the contact,
 * the context, the error state and the enter-call action, so a UI element only has to pass the
 * call id and whether the call uses video.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer
import kotlinx.coroutines.CoroutineScope

internal class JoinCallHandler(
    private val scope: CoroutineScope,
    private val callBusy: MutableState<Boolean>,
    private val onEnterCall: (Contact, Boolean, String, List<IceServer>) -> Unit,
    private val contact: Contact,
    private val context: Context,
    private val error: MutableState<String?>,
) : (String, Boolean) -> Unit {
    override fun invoke(callId: String, video: Boolean) {
        joinCall(
            scope,
            callBusy,
            onEnterCall,
            contact,
            context,
            error,
            callId,
            video,
        )
    }
}
