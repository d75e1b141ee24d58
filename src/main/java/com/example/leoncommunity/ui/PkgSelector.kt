package com.example.leoncommunity.ui

import com.example.leoncommunity.media.Apps

// 列表条目的 key：应用包名
internal object PkgSelector : (Apps.App) -> String { override fun invoke(it: Apps.App) = it.pkg }
