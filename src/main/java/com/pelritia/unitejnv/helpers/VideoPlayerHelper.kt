/*
 * Creates an ExoPlayer for one video at a time, binds it to a PlayerView, and keeps each video's
 * play-when-ready flag, window and position by id. A later initializePlayer with the same id
 * resumes from that saved state. releasePlayer writes the player's state back into the matching
 * entry before releasing it, so that call has to come first for anything to be restored. A
 * ProgressBar, if given, is shown only while the player is buffering.
 */
package com.pelritia.unitejnv.helpers

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.models.VideoDetails

class VideoPlayerHelper {

    companion object : Singleton<VideoPlayerHelper>(::VideoPlayerHelper)

    private var player: SimpleExoPlayer? = null
    /**
     * Id from the latest initializePlayer; releasePlayer uses it to find the entry to update, then
     * clears it.
     */
    private var currentVideoId: String? = null
    /**
     * Saved playback state per video id; an entry is added only on the first initializePlayer for
     * that id.
     */
    private val videoPlayList = mutableListOf<VideoDetails>()

    fun initializePlayer(context: Context, playerView: PlayerView, id: String, videoPath: String, progressBar: ProgressBar?) {
        currentVideoId = id

        player = SimpleExoPlayer.Builder(context).build()
        playerView.player = player

        val uri = Uri.parse(videoPath)
        val mediaSource = buildMediaSource(context, uri)

        // A known id restores its saved state; an unknown id gets a new VideoDetails appended,
        // whose own defaults set the starting state.
        val videoDetails = videoPlayList.find { videoDetails ->
            videoDetails.id == id
        }

        if (videoDetails != null) {
            player?.playWhenReady = videoDetails.playWhenReady
            player?.seekTo(videoDetails.currentWindow, videoDetails.playbackPosition)
            // Both flags are false so that preparing keeps the seek just applied.
            player?.prepare(mediaSource, false, false)
        } else {
            val newVideoDetails = VideoDetails(id)
            videoPlayList.add(newVideoDetails)

            player?.playWhenReady = newVideoDetails.playWhenReady
            player?.seekTo(newVideoDetails.currentWindow, newVideoDetails.playbackPosition)
            player?.prepare(mediaSource, false, false)
        }

        addListener(progressBar)
    }

    fun releasePlayer() {
        // With no player, the method does nothing, so a second call in a row has no effect.
        if (player != null && currentVideoId != null) {
            val videoDetails = videoPlayList.find { videoDetails ->
                videoDetails.id == currentVideoId
            }

            if (videoDetails != null) {
                // Copied before release so the next initializePlayer with this id resumes from
                // here.
                videoDetails.playWhenReady = player!!.playWhenReady
                videoDetails.playbackPosition = player!!.currentPosition
                videoDetails.currentWindow = player!!.currentWindowIndex
            }

            player!!.release()
            player = null
            currentVideoId = null
        }
    }

    fun isPlayerActive(): Boolean {
        return player != null
    }

    fun isPlayerNull(): Boolean {
        return player == null
    }

    private fun buildMediaSource(context: Context, uri: Uri): MediaSource {
        // The string is passed to the default data source as its user agent.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(context, "UniteJNV")

        // A progressive source reads a single media file rather than an adaptive stream.
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    private fun addListener(progressBar: ProgressBar?) {
        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Idle, ready and ended all hide the bar; INVISIBLE keeps its layout space.
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar?.visibility = View.VISIBLE
                } else {
                    progressBar?.visibility = View.INVISIBLE
                }
            }
        })
    }
}
