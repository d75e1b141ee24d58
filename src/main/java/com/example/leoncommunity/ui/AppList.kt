package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.media.Apps

// 读取应用列表
internal suspend fun appList(ctx: Context) = Apps.list(ctx)
