/*
 * Holds one feed video for Firestore, storing uid, videoUrl and an optional thumbnail FeedImage,
 * while localUrl stays local. feedVideoUrl builds the Storage URL from the stored token, and
 * pushToLocalStorage passes localUrl and localPath to MediaHelper and then blanks localUrl.
 */
package com.pelritia.unitejnv.models

import android.content.Context
import com.google.firebase.firestore.Exclude
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.helpers.MediaHelper
import java.io.File
import java.util.UUID

class FeedVideo(
    var uid : String = "",
    var videoUrl : String = "",
    @field:Exclude @get:Exclude @set:Exclude var localUrl : String = "",
    var thumbnailImage : FeedImage? = null
) {
    init {
        if(uid == ""){
            uid = UUID.randomUUID().toString()
        }
    }

    @get:Exclude @set:Exclude
    var feedVideoUrl : String
    set(url){
        videoUrl = url
    }
    get() {
        // Unlike FeedImage.photoUrl, videoUrl is always treated as a token and never as a full
        // URL.
        return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/videos%2F${uid}?alt=media&token=${videoUrl}"
    }

    @get:Exclude
    val localPath : String
    get() {
        // No file extension is appended here, unlike the .jpg on FeedImage's path.
        return ContextStore.STORAGE_PATH + "/videos/${uid}"
    }
    @Exclude
    fun getDownloadPath(context : Context): File {
        return File(context.getExternalFilesDir(ContextStore.DOWNLOAD_STORAGE_PATH), uid)
    }

    @Exclude
    fun pushToLocalStorage(context : Context){
        MediaHelper.pushVideoToLocalStorage(context, localUrl, localPath)
        localUrl = ""
    }
}
