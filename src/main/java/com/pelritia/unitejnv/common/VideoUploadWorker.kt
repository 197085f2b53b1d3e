/*
 * Runs a background job that uploads a feed item's thumbnail and video to Firebase Storage, then
 * writes the result back to Firestore. doWork reads the "feed_id" input, loads that feed document
 * through FeedRepo and hands its video to uploadVideo. uploadVideo first calls
 * sendProgressNotification, which fills the builder and channelId fields. The video upload and the
 * completion notice later dereference both fields with !!, so that call must come first. A missing
 * feed id, document, video or download URL returns Result.failure().
 */
package com.pelritia.unitejnv.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.firebase.FirebaseStorageHelper
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.FeedVideo
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.utils.LOG
import com.pelritia.unitejnv.utils.getFileSize

import java.io.File

class VideoUploadWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    private val feedRepo: FeedRepo by lazy { FeedRepo.getInstance() }

    private var builder: NotificationCompat.Builder? = null
    /**
     * Holds the id passed to notify, so progress and completion updates replace the same
     * notification.
     */
    private var channelId: Int? = null

    override suspend fun doWork(): Result = handleVideoUpload()

    private suspend fun handleVideoUpload(): Result {
        val feedId = inputData.getString("feed_id") ?: return Result.failure()
        return feedRepo.getFeedFromFirestore(FeedRepo.feedPath(), feedId, true)
            ?.let {
                if (it.videoUrl != null) {
                    // Do upload
                    uploadVideo(it.videoUrl!!, FeedRepo.feedPath(), feedId)
                } else {
                    Result.failure()
                }
            } ?: Result.failure()
    }

    private suspend fun uploadVideo(video: FeedVideo, collPath: String, docPath: String): Result {
        val videoFile = File(video.localPath)
        sendProgressNotification(videoFile.length())

        // The thumbnail is uploaded before the video, and its storage path is keyed by the image
        // uid.
        val uploadData = video.thumbnailImage!!.let {
            val fileUri = Uri.fromFile(File(it.localPath))
            val imagePath = "/thumbnail_images/${video.thumbnailImage!!.uid}"
            FirebaseStorageHelper.post(imagePath, fileUri)
        }

        val url = uploadData.value ?: return Result.failure()
        // With limit 2, everything after the first "token=" is kept, so "...?alt=media&token=abc"
        // yields "abc".
        val token = url.split("token=", limit = 2)[1]
        val thumbnail =
            video.thumbnailImage ?: return Result.failure()
        // Only the token, not the full URL, is stored in photoUrl.
        thumbnail.photoUrl = token


        // The builder and notification id are passed along so upload progress updates the
        // notification created earlier.
        val videoResult = FirebaseStorageHelper.postVideoWithProgress(video, applicationContext, builder!!, channelId!!)
        LOG("VideoUpload: ${videoResult.value}")
        val videoUrl = videoResult.value ?: return Result.failure()
        val videoToken = videoUrl.split("token=", limit = 2)[1]
        video.feedVideoUrl = videoToken
        // The whole FeedVideo, now carrying both tokens, is written under the video URL key of the
        // feed document.
        val fields = hashMapOf<String, Any?>(
            FIREBASEKEYS.FEED.videoUrl to video
        )
        FirestoreHelper.updateFields(collectionPath = collPath, documentPath = docPath, updates = fields)
        val notificationManager: NotificationManagerCompat =
            NotificationManagerCompat.from(applicationContext);

        // setProgress(0, 0, false) removes the progress bar.
        builder!!.setContentText("Upload Complete").setProgress(0, 0, false);
        notificationManager.notify(channelId!!, builder!!.build());

        return Result.success()
    }

    private fun sendProgressNotification(size: Long) {
        // Notification channels exist only from Android 8.0 (API 26); older versions use the
        // builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Upload Video"
            val descriptionText = "This notification channel is use to show upload video notification to the user"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("video_upload_notification", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // The channel id string must match the one registered above.
        builder = NotificationCompat.Builder(applicationContext, "video_upload_notification").apply {
            setContentTitle("Video Upload")
            setContentText("Upload in progress: 0/${getFileSize(size)}")
            setSmallIcon(R.drawable.logo)
            setPriority(NotificationCompat.PRIORITY_LOW)
        }

        // A maximum of 100 lets progress be shown as a percentage, starting at 0.
        builder?.setProgress(100, 0, false)
        // toInt keeps only the low 32 bits of the millisecond time, which still varies between
        // runs.
        channelId = System.currentTimeMillis().toInt()
        with(NotificationManagerCompat.from(applicationContext)) {
            notify(channelId!!, builder!!.build())
        }
    }
}
