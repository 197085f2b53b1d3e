/*
 * Wraps Firebase Storage deletes and uploads as suspend functions that return AppResult instead of
 * throwing. Each call bridges a storage Task to the coroutine by resuming once, from its success
 * or failure listener; a failure carries its message, or an empty string when it has none. The
 * path-based post builds a file Uri and delegates to the Uri-based post. The video upload also
 * pushes percentage progress into a notification that the caller supplies.
 */
package com.pelritia.unitejnv.common.firebase

import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.storage.FirebaseStorage
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.models.FeedVideo
import com.pelritia.unitejnv.utils.LOG
import com.pelritia.unitejnv.utils.getFileSize
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object FirebaseStorageHelper {
    /**
     * Removes the object at path and resumes with success(Unit), or as failed with the error's
     * message.
     */
    suspend fun delete(path : String) = suspendCoroutine<AppResult<Unit>> { continuation ->
        val storage = FirebaseStorage.getInstance()
        storage.getReference(path)
            .delete()
            .addOnSuccessListener {
                LOG("firebase_storage deleting $path success")
                continuation.resume(AppResult.success(Unit))
            }.addOnFailureListener {
                val msg = it.message ?: ""
                continuation.resume(AppResult.failed(msg))
            }
    }

    suspend fun post(path: String, uri: Uri) = suspendCoroutine<AppResult<String>> { continuation ->
            val storage = FirebaseStorage.getInstance()
            val ref = storage.reference.child(path)
            // The download-URL lookup runs only after putFile succeeds, so success carries that
            // URL as a string; a failed upload passes its own failure on.
            ref.putFile(uri).continueWithTask {
                if (!it.isSuccessful) throw it.exception!!
                ref.downloadUrl
            }.addOnSuccessListener {
                LOG("firebase_storage posting to $path success")
                continuation.resume(AppResult.success(it.toString()))

            }.addOnFailureListener {
                val msg = it.message ?: ""
                continuation.resume(AppResult.failed(msg))
            }

    }

    /**
     * Turns a local file path into a file Uri and hands it to the Uri overload, so success carries
     * the uploaded object's download URL string.
     */
    suspend fun post(from:String, to : String) : AppResult<String> {
        LOG("firebase_storage posting from $from to $to")
        val uri = Uri.fromFile(File(from))
        return post(to,uri)
    }

    /**
     * Uploads the file at video.localPath to /videos/ followed by video.uid. Each progress event
     * reposts the same builder's notification, using channelId as the notification id.
     */
    suspend fun postVideoWithProgress(video : FeedVideo, applicationContext : Context, builder : NotificationCompat.Builder, channelId : Int) = suspendCoroutine<AppResult<String>> { continuation ->
            val storage = FirebaseStorage.getInstance()
            val ref = storage.reference.child("/videos/${video.uid}")
            val file = java.io.File(video.localPath)

            val uploadTask = ref.putFile(Uri.fromFile(java.io.File(video.localPath)))

            uploadTask.addOnProgressListener {

                // Percentage of bytes sent: 250 of 1000 bytes gives 25.0, which is truncated to 25
                // for a bar whose maximum is 100.
                val progress =
                    (100.0 * it.bytesTransferred) / it.totalByteCount

                builder.setContentText("Upload in progress: "+getFileSize(it.bytesTransferred) + "/"+getFileSize(file.length()))?.setProgress(
                    100, progress.toInt(), false
                )
                NotificationManagerCompat.from(applicationContext).notify(
                    channelId,
                    builder.build()
                )

            }.addOnSuccessListener {
                // The upload's success does not carry the URL, so a separate downloadUrl request
                // supplies it; a failure of that request also resumes as failed.
                ref.downloadUrl.addOnSuccessListener { result ->
                    continuation.resume(AppResult.success(result.toString()))
                }.addOnFailureListener {
                    continuation.resume(AppResult.failed(it.message ?: ""))
                }
            }.addOnFailureListener {
                val msg = it.message ?: ""
                continuation.resume(AppResult.failed(msg))
            }




    }


}
