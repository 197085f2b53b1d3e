/*
 * Runs in the background to upload images for a feed post or for the current user's profile or
 * timeline image, showing a progress notification as it goes. doWork picks a handler from the
 * "type" input, and each handler gathers FeedImage objects and passes them, with a collection and
 * document path, to uploadPhotos. uploadPhotos pushes the images one at a time through
 * FeedImageRepo. sendProgressNotification must run before the upload loop, because it sets the
 * builder and channelId that the loop and the final notice force-unwrap.
 */
package com.pelritia.unitejnv.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.enums.ImageUploadOption
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.repos.FeedImageRepo
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.LOG
import kotlinx.coroutines.coroutineScope

class UploadWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    private var builder: NotificationCompat.Builder? = null
    // Also used as the notification id
    private var channelId: Int? = null

    private val feedRepo: FeedRepo by lazy {
        FeedRepo.getInstance()
    }
    private val userRepo: UserRepo by lazy {
        UserRepo.getInstance()
    }

    private val feedImageRepo: FeedImageRepo by lazy {
        FeedImageRepo.getInstance()
    }
    override suspend fun doWork(): Result {
        val type = inputData.getString("type") ?: ""
        // valueOf throws for any string that is not a constant name, the fallback included, so a
        // bad or missing "type" ends the work with an exception rather than a Result; any constant
        // other than the two named here takes the timeline path.
        return when (ImageUploadOption.valueOf(type)) {
            ImageUploadOption.FEED_IMAGE -> {
                handleImageUpload()
            }
            ImageUploadOption.PROFILE_IMAGE -> {
                handleUserProfileImageUpload()
            }
            else -> {
                handleUserTimelineImageUpload()
            }
        }
    }

    private suspend fun handleUserProfileImageUpload(): Result {
        val photosToUpload = ArrayList<FeedImage>()
        // With no stored user the job fails; a user with no profile image gives an empty list,
        // which uploadPhotos reports as success.
        val user = userRepo.get() ?: return Result.failure()
        if(user.profileImage != null){
            photosToUpload.add(user.profileImage!!)
        }
        // Images are written under the user collection in the document keyed by
        // ContextStore.userId.
        return uploadPhotos(photosToUpload, UserRepo.collectionPath(), ContextStore.userId)
    }

    private suspend fun handleUserTimelineImageUpload(): Result {
        val photosToUpload = ArrayList<FeedImage>()
        val user = userRepo.get() ?: return Result.failure()

        if(user.timelineImage != null){
            photosToUpload.add(user.timelineImage!!)
        }
        return uploadPhotos(photosToUpload, UserRepo.collectionPath(), ContextStore.userId)
    }

    private suspend fun handleImageUpload(): Result {
        val feedId = inputData.getString("feed_id") ?: return Result.failure()
        val photosToUpload = ArrayList<FeedImage>()
        val feed = feedRepo.getFeedFromFirestore(FeedRepo.feedPath(), feedId, true)
        // Each image's idx is set to its list position so its order is kept; a null feed or image
        // list leaves nothing to upload.
        feed?.feedImages?.forEachIndexed { index: Int, feedImage: FeedImage ->
            feedImage.idx = index
            photosToUpload.add(feedImage)
        }
        // This runs before the upload, even when the feed could not be read.
        feedRepo.updateFeedImageList(FeedRepo.feedPath(), feedId)
        return uploadPhotos(photosToUpload, FeedRepo.feedPath(), feedId)
    }

    private suspend fun uploadPhotos(photosToUpload: List<FeedImage>, collectionPath: String, documentPath: String): Result{
        LOG("all photos to upload $photosToUpload")
        // Returns before any notification is created, so an empty list shows nothing.
        if(photosToUpload.isEmpty()) return Result.success()

        sendProgressNotification(photosToUpload.size)

        // Text and progress are set before each push; with three images they read 1/3, 2/3 and
        // 3/3, so the bar is full while the last image is still uploading.
        photosToUpload.forEachIndexed { index, feedImage ->
            builder?.setContentText("Upload in progress: ${index+1}/${photosToUpload.size}")
                ?.setProgress(photosToUpload.size,index+1,false)

            NotificationManagerCompat.from(applicationContext)
                .notify(channelId!!, builder!!.build())

            // coroutineScope waits for everything started inside it, so each image finishes before
            // the next begins.
            coroutineScope {
                feedImageRepo.pushImageToFirestore(collectionPath, documentPath, feedImage)
            }
        }

        NotificationManagerCompat.from(applicationContext)
            .apply {
                // Zero max and progress remove the bar, leaving only the text.
                builder!!.setContentText("Upload Complete")
                    .setProgress(0,0,false)
                notify(channelId!!, builder!!.build())
            }

        return Result.success()
    }

    private fun sendProgressNotification(maxProgress: Int) {
        // Notification channels exist only from API 26, and creating the same channel id on every
        // run is allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notificationChannel = NotificationChannel("image_upload_notification", "Upload Image", NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.description = "This notification channel is use to show upload image notification to the user"
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
        builder = NotificationCompat.Builder(applicationContext, "image_upload_notification")

        builder!!.setContentTitle("Photos Upload")
            .setContentText("Upload in progress: 0/$maxProgress")
            .setSmallIcon(R.drawable.logo)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(maxProgress,0,false)

        // Current time cut to an Int gives each batch its own notification id, so separate runs
        // usually do not replace each other's notification.
        channelId = System.currentTimeMillis().toInt()

        NotificationManagerCompat.from(applicationContext)
            .notify(channelId!!, builder!!.build())
    }
}
