/*
 * Shrinks a video file by pulling its compressed video samples through a decoder and then an H.264
 * encoder in one polling loop, while a MediaMuxer writes the encoder's output and any audio track
 * into an MP4. compress starts a thread and turns the way transcode ended into a listener
 * callback. transcode creates every codec, extractor and muxer and releases them in its finally
 * block, whatever happened. The muxer starts only when the encoder reports its output format, so
 * the audio track is added before the loop and its samples are copied after the video is done.
 * targetBitRate sets the encoder's rate once, and copyFrame moves each decoded frame.
 */
package com.pririria.mark42.videocompressor

import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaFormat.KEY_BIT_RATE
import android.media.MediaFormat.KEY_COLOR_FORMAT
import android.media.MediaFormat.KEY_DURATION
import android.media.MediaFormat.KEY_FRAME_RATE
import android.media.MediaFormat.KEY_HEIGHT
import android.media.MediaFormat.KEY_I_FRAME_INTERVAL
import android.media.MediaFormat.KEY_MIME
import android.media.MediaFormat.KEY_ROTATION
import android.media.MediaFormat.KEY_WIDTH
import android.media.MediaMuxer
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Makes a smaller MP4 copy of a video on a worker thread: the video track is decoded and encoded again
 * as H.264 at a lower bit rate (same size and frame rate), and an audio track is copied as it is. The
 * listener hears onProgress (0..100), then exactly one of onSuccess, onFailure or onCancelled, all on
 * the main thread. The work stops as cancelled if the activity finishes meanwhile. A partial file is
 * deleted.
 */
class Compressor(private val activity: AppCompatActivity) {

    /**
     * Thrown by the transcode loop only to unwind through its finally block; compress tells it
     * apart from other exceptions so it can report a cancel instead of a failure.
     */
    private class CancelledException : Exception()

    /**
     * Returns at once: transcode runs on a new thread, and progress and outcome are posted to the
     * activity's main thread with runOnUiThread.
     */
    fun compress(from: String, to: String, listener: CompressionListener) {
        /**
         * Wraps listener so that transcode, which calls it from the worker thread, never reaches
         * the listener off the main thread.
         */
        val progressListener = object : CompressionProgressListener {
            override fun onProgressChanged(percent: Float) {
                activity.runOnUiThread { listener.onProgress(percent) }
            }

            override fun onProgressCancelled() {
                activity.runOnUiThread { listener.onCancelled() }
            }
        }
        Thread {
            try {
                transcode(from, to, progressListener)
                // Posted only after transcode returned, which means the muxer was stopped and 100
                // was already reported.
                activity.runOnUiThread { listener.onSuccess() }
            } catch (e: Exception) {
                // Runs for a cancel as well as a failure, before the listener hears of it;
                // File.delete just returns false when no file was made.
                File(to).delete()
                if (e is CancelledException) {
                    progressListener.onProgressCancelled()
                } else {
                    Log.e(TAG, "compressing $from failed", e)
                    activity.runOnUiThread { listener.onFailure() }
                }
            }
        }.start()
    }

    private fun transcode(from: String, to: String, progress: CompressionProgressListener) {
        val videoExtractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        // Nullable and declared outside the try so that the finally block releases only what was
        // created before a failure; each also below assigns them right after creation.
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            videoExtractor.setDataSource(from)
            val track = findTrack(videoExtractor, "video/") ?: throw IOException("no video track in $from")
            videoExtractor.selectTrack(track)
            val source = videoExtractor.getTrackFormat(track)
            // Zero when the track gives no duration; progress then stays at 0 until the final 100,
            // and targetBitRate cannot use the file size.
            val durationUs = if (source.containsKey(KEY_DURATION)) source.getLong(KEY_DURATION) else 0L
            val width = source.getInteger(KEY_WIDTH)
            val height = source.getInteger(KEY_HEIGHT)
            val format = MediaFormat.createVideoFormat(AVC, width, height).apply {
                setInteger(KEY_COLOR_FORMAT, COLOR_FormatYUV420Flexible)
                setInteger(KEY_BIT_RATE, targetBitRate(source, File(from).length(), durationUs))
                // Falls back to 30 frames per second when the key is missing or getInteger fails
                // on it.
                setInteger(KEY_FRAME_RATE, runCatching { source.getInteger(KEY_FRAME_RATE) }.getOrDefault(30))
                // KEY_I_FRAME_INTERVAL is in seconds, so a key frame comes every 2 seconds.
                setInteger(KEY_I_FRAME_INTERVAL, 2)
            }
            // Asks the decoder for frames in a YUV 4:2:0 layout that Image planes can describe.
            source.setInteger(KEY_COLOR_FORMAT, COLOR_FormatYUV420Flexible)
            val dec = MediaCodec.createDecoderByType(source.getString(KEY_MIME)!!).also { decoder = it }
            // No surface is given, so decoded frames come back in memory, where copyFrame reads
            // them.
            dec.configure(source, null, null, 0)
            dec.start()
            val enc = MediaCodec.createEncoderByType(AVC).also { encoder = it }
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()

            // If the folder can't be made, the MediaMuxer constructor fails and compress reports a
            // failure.
            File(to).parentFile?.mkdirs()
            val mux = MediaMuxer(to, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            // Frames are encoded unrotated, so the source's rotation goes to the MP4 as a hint; it
            // has to be set before the muxer starts.
            if (source.containsKey(KEY_ROTATION)) mux.setOrientationHint(source.getInteger(KEY_ROTATION))
            // A second extractor on the same file lets audio be read from its start after the
            // video extractor has reached its end.
            audioExtractor.setDataSource(from)
            // Also null when there is no audio track; then only video is written.
            val audioOut = findTrack(audioExtractor, "audio/")?.let {
                audioExtractor.selectTrack(it)
                // An audio format that MP4 can't hold is left out.
                runCatching { mux.addTrack(audioExtractor.getTrackFormat(it)) }.getOrNull()
            }

            val decoded = MediaCodec.BufferInfo()
            val encoded = MediaCodec.BufferInfo()
            // Stays -1 until the encoder reports its output format and the track is added.
            var videoOut = -1
            var pending = -1 // a decoded frame waiting for an encoder input buffer
            var inputDone = false
            var decoderDone = false
            var lastPercent = -1
            // Each pass feeds the decoder, hands at most one decoded frame to the encoder and
            // drains one encoder output, each step waiting up to TIMEOUT_US.
            while (true) {
                if (activity.isFinishing) throw CancelledException()
                if (!inputDone) {
                    val index = dec.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        // At the end readSampleData returns -1 and sampleTime is -1, so an empty
                        // buffer with time 0 and the end-of-stream flag is queued instead of a
                        // sample.
                        val size = videoExtractor.readSampleData(dec.getInputBuffer(index)!!, 0)
                        inputDone = size < 0
                        val flags = if (inputDone) BUFFER_FLAG_END_OF_STREAM else 0
                        val timeUs = videoExtractor.sampleTime.coerceAtLeast(0)
                        dec.queueInputBuffer(index, 0, maxOf(size, 0), timeUs, flags)
                        videoExtractor.advance()
                    }
                }
                // Asks for a new decoder output only when none is waiting; negative answers such
                // as INFO_TRY_AGAIN_LATER or a format change leave pending below 0, so the next
                // pass asks again.
                if (pending < 0 && !decoderDone) pending = dec.dequeueOutputBuffer(decoded, TIMEOUT_US)
                // An empty buffer that carries the end-of-stream flag is kept, since only that
                // buffer passes the end on to the encoder.
                if (pending >= 0 && decoded.size == 0 && decoded.flags and BUFFER_FLAG_END_OF_STREAM == 0) {
                    dec.releaseOutputBuffer(pending, false) // an empty buffer: nothing to encode
                    pending = -1
                }
                if (pending >= 0) {
                    val index = enc.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        // Set only once the last buffer is actually given to the encoder, which
                        // stops further decoder dequeues.
                        decoderDone = decoded.flags and BUFFER_FLAG_END_OF_STREAM != 0
                        // At the end of the stream the buffer may be empty.
                        val size = if (decoded.size > 0) copyFrame(dec, pending, decoded, enc, index) else 0
                        val flags = if (decoderDone) BUFFER_FLAG_END_OF_STREAM else 0
                        enc.queueInputBuffer(index, 0, size, decoded.presentationTimeUs, flags)
                        dec.releaseOutputBuffer(pending, false)
                        pending = -1
                        // Example: a frame at 4_500_000 us of a 10_000_000 us video gives
                        // 450_000_000 / 10_000_000 = 45; the Long product is divided before toInt,
                        // and out-of-range times are clamped to 0..100.
                        val percent = if (durationUs <= 0) 0 else
                            (decoded.presentationTimeUs * 100 / durationUs).toInt().coerceIn(0, 100)
                        // Only a change of the whole percent posts to the main thread.
                        if (percent != lastPercent) progress.onProgressChanged(percent.toFloat())
                        lastPercent = percent
                    }
                }
                val index = enc.dequeueOutputBuffer(encoded, TIMEOUT_US)
                // Comes once, before the first encoded buffer; the audio track is already added,
                // so the muxer can start with both tracks.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoOut = mux.addTrack(enc.outputFormat)
                    mux.start()
                } else if (index >= 0) {
                    // The codec config bytes are carried by the output format given to addTrack,
                    // so they are not written as a sample.
                    if (encoded.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) encoded.size = 0
                    if (encoded.size > 0) mux.writeSampleData(videoOut, enc.getOutputBuffer(index)!!, encoded)
                    enc.releaseOutputBuffer(index, false)
                    // The loop's only normal exit: the encoder's end of stream, which follows the
                    // decoder's, which follows the extractor's end.
                    if (encoded.flags and BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            if (audioOut != null) copySamples(audioExtractor, mux, audioOut)
            mux.stop()
            // Sent after stop even when the last frame's percent was below 100.
            progress.onProgressChanged(100f)
        } finally {
            // stop and release are wrapped separately, so a codec that fails to stop, or was never
            // started, is still released, and one codec's failure doesn't skip the other.
            for (codec in listOf(decoder, encoder)) {
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
            }
            runCatching { muxer?.release() }
            videoExtractor.release()
            audioExtractor.release()
        }
    }

    /**
     * Index of the first track whose MIME type starts with mimePrefix, or null when none does.
     */
    private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(KEY_MIME)?.startsWith(mimePrefix) == true
        }

    /** A third of the source's bit rate (from its format, else its file size), at least 1 Mbit/s or the source's. */
    private fun targetBitRate(source: MediaFormat, fileBytes: Long, durationUs: Long): Int {
        val known = when {
            source.containsKey(KEY_BIT_RATE) -> source.getInteger(KEY_BIT_RATE).toLong()
            // Bit rate from the file's whole size: 30_000_000 bytes over 60_000_000 us gives
            // 30_000_000 * 8 * 1_000_000 / 60_000_000 = 4_000_000 bit/s.
            durationUs > 0 -> fileBytes * 8 * 1_000_000 / durationUs
            else -> 0L
        }
        // An unknown rate becomes 3 Mbit/s, so the result is 1 Mbit/s.
        val sourceBitRate = if (known > 0) known else MIN_BIT_RATE * 3
        // Examples: 4 Mbit/s gives 1_333_333; 2 Mbit/s gives 666_666, raised to 1_000_000; a 600
        // kbit/s source gives 200_000, raised to 600_000, so the target never goes above a known
        // source rate.
        return (sourceBitRate / 3).coerceAtLeast(minOf(sourceBitRate, MIN_BIT_RATE)).toInt()
    }

    /**
     * Puts one decoded frame in the encoder's input buffer and returns the byte count to queue: plane by
     * plane through Images when both codecs offer them (so differing YUV layouts and strides match up),
     * else as the decoder's bytes as they are.
     */
    private fun copyFrame(
        decoder: MediaCodec, out: Int, info: MediaCodec.BufferInfo, encoder: MediaCodec, input: Int
    ): Int {
        // getOutputImage gives null when the frame isn't in a flexible YUV layout; then the raw
        // byte path below is used.
        val src = decoder.getOutputImage(out)
        val dst = if (src != null) encoder.getInputImage(input) else null
        if (src == null || dst == null) {
            // Raw path: the decoder's bytes are copied as they are, cut to what the encoder buffer
            // holds, and that count is returned.
            val frame = decoder.getOutputBuffer(out)!!
            val buffer = encoder.getInputBuffer(input)!!.apply { clear() }
            val size = minOf(info.size, buffer.remaining())
            // The limit is set before the position, since a position may not pass the old limit.
            frame.limit(info.offset + size).position(info.offset)
            buffer.put(frame)
            return size
        }
        // Planes 0, 1 and 2 are the Y, U and V planes of 4:2:0, and the chroma planes are half
        // size rounded up, so a 1281-wide frame has 641-wide chroma rows. The smaller of the two
        // images' sizes is copied.
        for (p in 0 until 3) {
            val shift = if (p == 0) 0 else 1
            val width = (minOf(src.width, dst.width) + shift) shr shift
            val height = (minOf(src.height, dst.height) + shift) shr shift
            val s = src.planes[p]
            val d = dst.planes[p]
            for (y in 0 until height) {
                if (s.pixelStride == 1 && d.pixelStride == 1) {
                    // With no gaps between pixels, each row is one bulk put; a duplicate is used
                    // so that the source buffer's own position and limit stay as they were.
                    val row = s.buffer.duplicate().apply { position(y * s.rowStride).limit(y * s.rowStride + width) }
                    d.buffer.position(y * d.rowStride)
                    d.buffer.put(row)
                } else for (x in 0 until width) {
                    d.buffer.put(y * d.rowStride + x * d.pixelStride, s.buffer.get(y * s.rowStride + x * s.pixelStride))
                }
            }
        }
        // The encoder is told its whole input buffer is filled, whatever the frame's own size.
        return encoder.getInputBuffer(input)!!.capacity()
    }

    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int) {
        // One direct 1 MiB buffer is reused: each sample is read at offset 0 and written before
        // the next one is read.
        val buffer = ByteBuffer.allocateDirect(SAMPLE_BUFFER_SIZE)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) return
            val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
            info.set(0, size, extractor.sampleTime, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }

    companion object {
        private const val TAG = "Compressor"
        private const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val TIMEOUT_US = 10_000L
        private const val MIN_BIT_RATE = 1_000_000L
        private const val SAMPLE_BUFFER_SIZE = 1 shl 20
    }
}
