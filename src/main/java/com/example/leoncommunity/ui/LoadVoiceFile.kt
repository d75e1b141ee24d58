/*
 * Same media lookup from a bare string; a null media throws NullPointerException.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Api
import java.io.File

private suspend fun loadVoiceFile(context: Context, media: String?): File = Api.mediaFile(context, media!!)
