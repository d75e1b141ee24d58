package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.media.VideoLab
import kotlin.jvm.internal.Ref

internal fun restyleOrMap(
    p: Bitmap,
    s: VideoLab.Seg,
    showMap: MutableState<Boolean>,
    hair: MutableState<VideoLab.HairColor>,
    beard: MutableState<VideoLab.Beard>,
    st: Ref.ObjectRef<VideoLab.Stats?>,
): Bitmap {
    // In map mode the hair and beard choices are ignored, and this call leaves st unchanged.
    if (showMap.value) {
        // Segmentation map of the photo.
        return VideoLab.map(p, s)
    } else {
        // Photo restyled with the chosen hair colour and beard; stats go to st.
        return VideoLab.restyle(p, s, hair.value, beard.value, StatsSink(st))
    }
}
