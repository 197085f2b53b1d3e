/*
 * Extension helpers that format timestamps as display strings, show or dismiss dialogs only while
 * their activity is alive, open a Matisse photo or video picker once both storage permission
 * checks pass, and load images into a Fresco drawee view. The image loader picks one source in
 * priority order: an existing file at localPath, then localUrl, then a remote URL. Only the remote
 * case starts a prefetch, and its subscriber writes the decoded bitmap to localPath, so a later
 * call with the same localPath finds the file and skips the download.
 */
package com.pelritia.unitejnv.utils

import android.app.Dialog
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.pelritia.unitejnv.common.FrescoProgressBar
import com.pelritia.unitejnv.common.MyImageEngine
import com.pelritia.unitejnv.common.checkForPermission
import com.pelritia.unitejnv.common.TimeConverter
import com.pelritia.unitejnv.enums.Permission
import com.pelritia.unitejnv.helpers.MediaHelper
import com.pelritia.unitejnv.models.FeedImage
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each formatter builds a new SimpleDateFormat per call, so it uses the device's default locale
 * and time zone.
 */
fun Date.toFeedDate(): String {
    return SimpleDateFormat("EEE, d MMM yyyy hh:mm aaa").format(this)
}

fun Date.toProfileDate(): String {
    return SimpleDateFormat("EEE, d MMM yyyy").format(this)
}

/**
 * The receiver is treated as epoch milliseconds and wrapped in a Date; an afternoon time prints
 * like "3:05 PM".
 */
fun Long.toChatMessageDate(): String {
    return SimpleDateFormat("h:mm a").format(Date(this))
}

fun Long.toChatHeaderDate(): String {
    return TimeConverter().getChatHeaderDate(this)
}

fun Long.toCheckChatHeaderDate(): String {
    return SimpleDateFormat("EEE, d MMM yyyy").format(Date(this))
}

fun Long.toChatRoomMessageDate(): String {
    return TimeConverter().getChatRoomMessageDate(this)
}

fun Long.toCommentDate(): String {
    return SimpleDateFormat("EEE, d MMM yyyy, hh:mm aaa").format(Date(this))
}


/**
 * scanForActivity unwraps the dialog's context; if no AppCompatActivity is found, or it is
 * finishing, show is skipped instead of being called on a dying window.
 */
fun Dialog.safeShow() {
    scanForActivity(context)?.let {
        if (!it.isFinishing) {
            show()
        }
    }
}

/**
 * Dismisses only when the activity is found and not finishing and the decor view is still attached
 * to a parent; a dialog that was never shown or is already detached is left alone.
 */
fun Dialog.safeDismiss() {
    scanForActivity(context)?.let {
        window?.decorView.let { decorView ->
            if (decorView != null && decorView.parent != null) {
                if (!it.isFinishing) {
                    dismiss()
                }
            }
        }
    }
}

/**
 * Nothing happens when either storage permission check fails; otherwise the result returns to this
 * activity under requestCode, IMAGE_PICKER by default.
 */
fun AppCompatActivity.startIntentForPhotoPicker(limit: Int, requestCode: Int = IMAGE_PICKER) {
    if (checkForPermission(this, Permission.WRITE_EXTERNAL_STORAGE)
        && checkForPermission(this, Permission.READ_EXTERNAL_STORAGE)
    ) {

        // Only JPEG and PNG are offered, with numbered selection of up to limit images.
        Matisse.from(this)
            .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
            .countable(true)
            .maxSelectable(limit)
            .restrictOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .imageEngine(MyImageEngine(this))
            .forResult(requestCode)
    }
}

/**
 * Uses the same permission gate as the photo picker, but allows one video and shows only videos in
 * the grid.
 */
fun AppCompatActivity.startIntentForVideoPicker(requestCode: Int = VIDEO_PICKER) {
    if (checkForPermission(this, Permission.WRITE_EXTERNAL_STORAGE)
        && checkForPermission(this, Permission.READ_EXTERNAL_STORAGE)
    ) {

        Matisse.from(this)
            .choose(MimeType.ofVideo())
            .maxSelectable(1)
            .restrictOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .imageEngine(MyImageEngine(this))
            .showSingleMediaType(true)
            .forResult(requestCode)
    }
}

fun SimpleDraweeView.setFromLocalOrUrl(
    feedImage: FeedImage, width: Int = 100, height: Int = 100,
    isVideoThumbnail: Boolean = false
) {
    // Video thumbnails load from videoThumbnailUrl and other images from photoUrl; the local paths
    // and the uid key are shared by both.
    if (isVideoThumbnail) {
        setFromLocalOrUrl(
            localPath = feedImage.localPath, localUrl = feedImage.localUrl,
            urlToFetch = feedImage.videoThumbnailUrl, key = feedImage.uid,
            width = width, height = height
        )
    } else {
        setFromLocalOrUrl(
            localPath = feedImage.localPath, localUrl = feedImage.localUrl,
            urlToFetch = feedImage.photoUrl, key = feedImage.uid,
            width = width, height = height
        )
    }
}

fun SimpleDraweeView.setFromLocalOrUrl(
    localPath: String = "",
    localUrl: String = "",
    urlToFetch: String = "",
    key: String,
    width: Int = 100,
    height: Int = 100
) {
    //1 check for availability in local directory
    var shouldDownload = true
    // Source priority is an existing file at localPath, then localUrl whenever it is non-empty
    // (its file is not checked), then the remote URL; only the remote case leaves shouldDownload
    // true.
    val uriToFetch = if (checkFileExists(localPath)) {
        //fetch from local file
        shouldDownload = false
        Uri.fromFile(File(localPath))
    } else if (localUrl != "") {
        //fetch from local file
        shouldDownload = false
        Uri.fromFile(File(localUrl))
    } else if (urlToFetch != "") {
        //fetch from server
        Uri.parse(urlToFetch)
    } else {
        // With no source at all the view is left untouched: no request is built and the controller
        // is not replaced.
        shouldDownload = false
        null
    }

    if (uriToFetch != null) {

        // The displayed request is resized to width x height (100x100 by default), while
        // downloadRequest below has no resize options, so the bitmap written to disk is not
        // limited to the display size.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uriToFetch)
            .setResizeOptions(ResizeOptions(width, height))
            .build()

        if (shouldDownload) {
            LOG("image_downloader has to download $key $urlToFetch")
            val downloadRequest = ImageRequestBuilder.newBuilderWithSource(uriToFetch).build()

            // Prefetching into the bitmap cache decodes the image; the subscriber then reads it
            // back from that cache.
            val dataSource = Fresco.getImagePipeline()
                .prefetchToBitmapCache(downloadRequest, context)

            // Once prefetched, store the bitmap at localPath
            val dataSubscriber = object : BaseDataSubscriber<Void?>() {
                protected override fun onNewResultImpl(dataSource: DataSource<Void?>?) {

                    // The result is null if the bitmap is no longer in the cache; nothing is
                    // written then, and the next call downloads again.
                    val imageSource =
                        Fresco.getImagePipeline()
                            .fetchImageFromBitmapCache(downloadRequest, context)
                    val result = imageSource.result
                    if (result == null) {
                        LOG("image_downloader can't cache this time $key")
                    } else {
                        LOG("image downloader downloaded")
                        val closeableReference =
                            (result.get() as CloseableStaticBitmap)

                        // Cloning gives a separate reference so the bitmap stays valid while it is
                        // written out; that reference is closed right after.
                        val closeableBitmap = closeableReference.cloneUnderlyingBitmapReference()
                        if (closeableBitmap != null) {
                            val bitmap: Bitmap = closeableBitmap.get()!!

                            // Nothing is written when localPath is empty or the bitmap has been
                            // recycled.
                            if (localPath.isNotEmpty() && !bitmap.isRecycled) {
                                MediaHelper.cacheLocally(localPath, bitmap, 100)
                            }
                            closeableBitmap.close()
                        }
                        // Only this caller's reference is closed; the cached image stays open.
                        result.close()
                    }
                    // The cache lookup's data source is closed whether or not a result came back.
                    imageSource.close()

                }

                override fun onFailureImpl(dataSource: DataSource<Void?>?) {}
            }
            // The subscriber runs on the UI thread, so the bitmap lookup and the file write happen
            // there too.
            dataSource.subscribe(dataSubscriber, UiThreadImmediateExecutorService.getInstance())
        }

        // The old controller is passed so Fresco can reuse it; the display request runs at once,
        // alongside the separate prefetch.
        controller = Fresco.newDraweeControllerBuilder()
            .setOldController(controller)
            .setImageRequest(imageRequest)
            .build()
        hierarchy.setProgressBarImage(FrescoProgressBar())
    }
}
