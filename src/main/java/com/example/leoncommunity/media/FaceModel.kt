package com.example.leoncommunity.media

/**
 * The face swap model pack.
 */
object FaceModel : ModelPack(
    remote = "face-ai",
    version = "v1",
    what = "the face models",
    logTag = "LeonFace",
    sideload = "face-id",
    dropSideloadDir = false,
    dropSideloaded = { it.startsWith("inswapper") },
    parts = listOf(
        ModelPack.Part("det320.ncnn.param",
            12_010, "eeda5b0e12a89aef8c706c6010dd7a34a713ea1395aa1e5e409ded3cfcd32684"),
        ModelPack.Part("det320.ncnn.bin",
            16_903_968, "c95037c7d202796c4a22dfb7008834d20a6a17680050976641b40a9b5d416ca3"),
        ModelPack.Part("inswapper_128.ncnn.param",
            18_998, "bcaf6e72fe16a5742b539cf1c87eb0f815e01ef2979349052034f735105a5856"),
        ModelPack.Part("inswapper_128.ncnn.bin",
            553_171_084, "764e03c66cb0644f8420b3ea1105faace1207538574643ee45fa55caec2e7cb8"),
        ModelPack.Part("inswapper_emap.bin",
            1_048_576, "370af5bf707dafdbea8a40448d697d9697610bd223ecf92887af9c9cc7055ac8"),
    ),
)
