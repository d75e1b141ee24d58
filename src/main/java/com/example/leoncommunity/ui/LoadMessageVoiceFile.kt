/*
 * Resolves a message's media reference to a local File through Api.mediaFile; null media throws
 * NullPointerException.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import java.io.File

private suspend fun loadMessageVoiceFile(context: Context, message: Message): File = Api.mediaFile(context, message.media!!)
