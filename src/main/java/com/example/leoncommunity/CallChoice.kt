/*
 * Wraps a contact, scope and context as a (Boolean) -> Unit callback that passes the video flag to
 * call.
 */
package com.example.leoncommunity

import android.content.Context
import com.example.leoncommunity.data.Contact
import kotlinx.coroutines.CoroutineScope

internal class CallChoice(
    private val p: Contact,
    private val scope: CoroutineScope,
    private val ctx: Context,
) : (Boolean) -> Unit {
    override fun invoke(video: Boolean) {
        call(scope, ctx, p, video)
    }
}
