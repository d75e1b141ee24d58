package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.media.RvcVoice
import com.example.leoncommunity.media.VoiceLab
import kotlinx.coroutines.CoroutineScope

// VoiceLab 특징 준비 (코루틴 본문)
internal fun rvcPrepareTask(ctx: Context, x: FloatArray): suspend CoroutineScope.() -> RvcVoice.Prep = {
    VoiceLab.rvcPrepare(ctx, x)
}
