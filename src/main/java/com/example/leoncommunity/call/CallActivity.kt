package com.example.leoncommunity.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer

/** Hosts one call (1:1 or a guest-link room) on its own screen. */
class CallActivity : ComponentActivity() {
    /** What [start] hands to the activity; a Contact does not travel in an Intent. */
    private class Args(
        val contact: Contact, val video: Boolean, val code: String, val ice: List<IceServer>,
        val hostKey: String?, val url: String?,
    )

    companion object {
        /** True while a call screen exists, so pollers don't ring over it. */
        @Volatile var isActive = false
            private set
        @Volatile private var pending: Args? = null

        fun start(ctx: Context, contact: Contact, video: Boolean, code: String, ice: List<IceServer>) =
            start(ctx, contact, video, code, ice, null, null)

        fun start(
            ctx: Context, contact: Contact, video: Boolean, code: String, ice: List<IceServer>,
            hostKey: String?, url: String?,
        ) {
            pending = Args(contact, video, code, ice, hostKey, url)
            ctx.startActivity(Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private var args: Args? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        args = pending.also { pending = null }
        if (args == null) { finish(); return }
        isActive = true
    }

    override fun onDestroy() {
        if (args != null) isActive = false
        super.onDestroy()
    }
}
