package com.example.leoncommunity.media

import kotlin.collections.listOf

/**
 * The "AI voice" model — the voice-conversion networks + an embedded
 * default target voice (`voice_bank.json`).
 */
object AiModel : ModelPack(
    remote = "voice-ai",
    version = "v1",
    what = "the AI voice",
    logTag = "LeonVoice",
    sideload = "voice-ai",
    dropSideloadDir = true,
    dropSideloaded = { true },
    parts = listOf(
        Part("ov_convert.onnx", 128_059_948, "6fd9acc4e76063ed1590977f376fae04882120da9d79601530ce6bef51673f22"), // 128 MB
        Part("ov_embed.onnx", 3_258_377, "8fb7d6ae0ff3ed777a15d396eab371945d1508389cd0bc8cf940388b10646512"),
        Part("voice_bank.json", 134_166, "bcd0410c950031ebea306bd12ac52a6b541405aa2c2c19ef0b6f247d71062f2f"),
    ),
)
