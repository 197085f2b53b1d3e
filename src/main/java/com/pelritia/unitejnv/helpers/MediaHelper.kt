/*
 * Moves media between remote URLs, source files and local storage: images are shrunk by repeated
 * compression, videos go through a separate compressor behind a progress dialog, bitmaps are
 * written as JPEG, and a trash folder under the storage path is emptied. The download path ends in
 * cacheLocally or a plain file write, while the video path reports its outcome only through
 * listener callbacks. Failures are mostly logged or printed rather than passed to the caller.
 */
package com.pelritia.unitejnv.helpers

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.utils.LOG
import com.pelritia.unitejnv.utils.getFileSize
import com.pelritia.unitejnv.utils.safeDismiss
import com.pririria.mark42.videocompressor.CompressionListener

import id.zelory.compressor.Compressor

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.readBytes

object MediaHelper {

    fun pushToLocalStorage(context: Context, from: String, to: String) {
        LOG("Saving to local from " + from)
        val orig = File(from)
        // Size is in whole kilobytes; a missing source reads as length 0 and returns on the next
        // line.
        var size = (orig.length() / 1024).toInt()
        if (!orig.exists()) return
        try {

            if (size <= 100) {
                orig.copyTo(File(to))
            } else {
                var count = 0
                // Each pass scales to fit 350 by 350 pixels. The first pass reads the original at
                // quality 75 while the target does not yet exist; later passes recompress the
                // target itself at quality 40. Example: a 900 KB photo that comes out at 180 KB
                // needs a second pass, and one at 60 KB ends the loop.
                while (size > 100) {
                    count++
                    val file = File(to)
                    var compressed = if (!file.exists()) {
                        Compressor(context).setMaxHeight(350)
                            .setMaxWidth(350)
                            .setQuality(75)
                            .compressToFile(orig)
                    } else {
                        Compressor(context).setMaxHeight(350)
                            .setMaxWidth(350)
                            .setQuality(40)
                            .compressToFile(file)
                    }

                    if (file.exists()) file.delete()

                    compressed.copyTo(File(to))
                    // At most four passes run, so the result may still be over 100 KB.
                    if (count == 4) break
                    size = (compressed.length() / 1024).toInt()
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }


    fun pushVideoToLocalStorage(context: Context, from: String, to: String) {
        LOG("Saving to local from " + from)
        val orig = File(from)
        val newVideoFile = File(to)
        // create gives null for a file the player cannot open; its duration then counts as 0.
        // The player is only needed for the duration, so it is released at once.
        val mp = MediaPlayer.create(context, Uri.parse(from))
        val duration = mp?.getDuration() ?: 0
        mp?.release()

        LOG("size: " + getFileSize(orig.length()))
        LOG("size: " + orig.length() / 1024)

        val mProgressDialog = ProgressDialog(context)
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mProgressDialog.setTitle("Compressing your video")
        // Size is compared in kilobytes (100000 KB, about 100 MB) and duration in seconds (300 s,
        // 5 minutes); a 150000 KB, 400 s video gets the first message.
        if (orig.length() / 1024 > 100000 && duration / 1000 > 300) {
            mProgressDialog.setMessage("Video size is greater then 100MB and duration is more than 5 Minute. Please wait while compressing your video to optimal size..")
        } else if (orig.length() / 1024 > 100000) {
            mProgressDialog.setMessage("Video size is greater then 100MB. Please wait while compressing your video to optimal size..")
        } else if (duration / 1000 > 300) {
            mProgressDialog.setMessage("Video duration is more than 5 Minute. Please wait while compressing your video..")
        } else {
            mProgressDialog.setMessage("Please wait while compressing your video..")
        }
        mProgressDialog.setCancelable(false)
        mProgressDialog.setIndeterminate(false)
        mProgressDialog.setMax(100)
        mProgressDialog.setProgress(0)
        mProgressDialog.show()

        // The cast requires an activity context. The dialog cannot be cancelled by the user and
        // closes only from the success, failure or cancel callbacks; progress arrives as a float
        // percentage and is truncated to an int on the 0 to 100 scale.
        com.pririria.mark42.videocompressor.Compressor(context as AppCompatActivity).compress(
            from,
            to,
            object : CompressionListener {
                override fun onProgress(percent: Float) {
                    mProgressDialog.setProgress(percent.toInt())
                }

                override fun onSuccess() {
                    mProgressDialog.safeDismiss()
                    LOG("newSize: " + getFileSize(newVideoFile.length()))
                    LOG("newSize: " + newVideoFile.length() / 1024)
                }

                override fun onFailure() {
                    mProgressDialog.safeDismiss()
                }

                override fun onCancelled() {
                    mProgressDialog.safeDismiss()
                }
            })

    }

    /**
     * JPEG quality runs from 0 to 100; an existing file at localPath is overwritten, since
     * createNewFile then does nothing and the output stream truncates it.
     */
    fun cacheLocally(localPath: String, bitmap: Bitmap, quality: Int = 75) {
        val newFile = File(localPath)
        newFile.createNewFile()
        val fileOutput = FileOutputStream(newFile)
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutput)
        fileOutput.flush()
        fileOutput.close()
    }


    fun emptyTrash() {
        val fileDir = File(ContextStore.STORAGE_PATH + "/trash")
        if (!fileDir.exists()) fileDir.mkdirs()
        try {
            // The folder is created first so there is something to list; delete does not recurse,
            // so only files and empty subfolders go, and any exception is printed and ignored.
            fileDir.listFiles().forEach {
                it.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun downloadFromInternet(localPath: String, fromPath: String, isImage: Boolean = true) {
        LOG("media_helper downloading file from internet $localPath")
        try {
            // Characters in the allowed list stay as they are and all others are percent-encoded,
            // so a space becomes %20 while an existing %20 is kept.
            val encodedURL = Uri.encode(fromPath, "@#&=*+-_.,:!?()/~'%")
            val connection = URL(encodedURL).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val bufferStream = connection.inputStream

            if (isImage) {
                val bitmap = BitmapFactory.decodeStream(bufferStream)
                bufferStream.close()
                // Images are always re-encoded as JPEG at quality 100, whatever the source format;
                // data that is not an image fails the download.
                cacheLocally(localPath, bitmap ?: throw IOException("not a decodable image"), 100)
            } else {
                // The whole response is held in memory before it is written to localPath.
                val readBytes = bufferStream.readBytes()
                bufferStream.close()
                DataOutputStream(FileOutputStream(localPath)).let {
                    it.write(readBytes)
                    it.close()
                }
            }

            LOG("media_helper downloading file from internet success")
        } catch (e: IOException) {
            LOG("media_helper: " + e.message)
        } catch (e: IllegalStateException) {
            LOG("media_helper: " + e.message)
        }

    }

}
