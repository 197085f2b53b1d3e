package com.pelritia.unitejnv.models

import android.content.Context
import com.google.firebase.firestore.Exclude
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.enums.ImageUploadOption
import com.pelritia.unitejnv.helpers.MediaHelper
import java.util.UUID

/**
 * Only uid and imageUrl are written to Firestore. The excluded fields live only in memory.
 */
data class FeedImage(
    @field:Exclude @get:Exclude @set:Exclude var idx : Int? = null,
    var uid : String = "",
    var imageUrl : String = "",
    @field:Exclude @get:Exclude @set:Exclude var localUrl : String = "",
    @field:Exclude @get:Exclude @set:Exclude var imageUploadOption: ImageUploadOption =
        ImageUploadOption.FEED_IMAGE
) {
    init {
        // A blank uid gets a random UUID, so every new image has a storage key.
        if(uid == ""){
            uid = UUID.randomUUID().toString()
        }
    }

    @Exclude
    fun setPhotoUrl(url : String){
        imageUrl = url
    }

    @Exclude
    fun getPhotoUrl(): String {
        // A value with neither "http" nor ".com" counts as a download token and becomes a storage
        // URL under images/uid. Otherwise it is returned unchanged.
        return if(!imageUrl!!.contains("http") && !imageUrl!!.contains(".com")) {
            "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/images%2F${uid}?alt=media&token=${imageUrl!!}"
        } else {
            imageUrl!!
        }
    }

    @Exclude
    fun getVideoThumbnailUrl(): String{
        return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/thumbnail_images%2F${uid}?alt=media&token=${imageUrl!!}"
    }

    @Exclude
    fun getLocalPath() : String {
        return ContextStore.STORAGE_PATH + "/feed_image/${uid}" + ".jpg"
    }

    @Exclude
    fun pushToLocalStorage(context : Context){
        MediaHelper.pushToLocalStorage(context, localUrl, getLocalPath())
        // Cleared after the handoff, so a repeat call passes an empty source.
        localUrl = ""
    }
}
