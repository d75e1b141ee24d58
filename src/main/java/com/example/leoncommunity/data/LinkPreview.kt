package com.example.leoncommunity.data

/** A link's preview card; [img] is the key of its cached image (Api.linkPreviewImage). */
data class LinkPreview(
    val url: String,
    val site: String?,
    val title: String?,
    val desc: String?,
    val img: String?,
)
