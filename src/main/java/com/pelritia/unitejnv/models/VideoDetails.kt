/*
 * Carries a video id with playback state that starts ready at window 0 and position 0.
 */
package com.pelritia.unitejnv.models

data class VideoDetails(
    var id: String,
    var playWhenReady: Boolean = true,
    var currentWindow: Int = 0,
    var playbackPosition: Long = 0L
)
