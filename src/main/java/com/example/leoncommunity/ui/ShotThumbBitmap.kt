package com.example.leoncommunity.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// 縮圖：影片取一幀，相片依最大邊與旋轉解碼；失敗則為 null。
internal fun shotThumbBitmap(shot: CameraShot, maxSide: Int, rot: Int): ImageBitmap? =
    (if (shot.video) videoFrame(shot.file) else decodeShot(shot.file, maxSide, rot))?.asImageBitmap()
