package com.example.leoncommunity.media

import androidx.core.content.FileProvider

/** FileProvider subclass used to share attachment files. */
class AttachmentFileProvider : FileProvider()
