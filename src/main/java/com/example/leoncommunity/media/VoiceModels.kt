package com.example.leoncommunity.media

import android.content.Context
import java.io.File

/** The RVC voice model files RvcVoice loads; they are sideloaded into the voice lab folder. */
object RvcModel {
    fun dir(ctx: Context): File = VoiceLab.dir(ctx)

    /** The Hubert encoder, the base synthesizer and its speaker table are all there. */
    fun ready(ctx: Context): Boolean = VoiceLab.hasRvcBase(ctx)
}

/** The Seed-VC model files SeedVoice loads, from the voice lab folder. */
object SeedVcModel {
    fun dir(ctx: Context): File = VoiceLab.dir(ctx)

    /** The four networks and the voice bank are all there. */
    fun ready(ctx: Context): Boolean =
        listOf(SeedVoice.XLSR, SeedVoice.LR, SeedVoice.DIT, SeedVoice.HIFT, SeedVoice.BANK)
            .all { VoiceLab.has(ctx, it) }
}
