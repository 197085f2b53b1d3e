/*
 * Holds one feed image as a Firestore model in which only uid and imageUrl are stored fields,
 * while the excluded members carry local-only state. Reading photoUrl turns a bare token into a
 * Storage download URL, and pushToLocalStorage passes the local file to MediaHelper under a path
 * built from uid.
 */
package com.pelritia.unitejnv.models

import android.content.Context
import com.google.firebase.firestore.Exclude
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.enums.ImageUploadOption
import com.pelritia.unitejnv.helpers.MediaHelper
import java.util.UUID

data class FeedImage(
    @field:Exclude @get:Exclude @set:Exclude var idx : Int? = null,
    var uid : String = "",
    var imageUrl : String = "",
    @field:Exclude @get:Exclude @set:Exclude var localUrl : String = "",
    @field:Exclude @get:Exclude @set:Exclude var imageUploadOption: ImageUploadOption =
        ImageUploadOption.FEED_IMAGE
) {
    init {
        // A blank uid gets a fresh random UUID, so every new image has a Storage and local file
        // name.
        if(uid == ""){
            uid = UUID.randomUUID().toString()
        }
    }

    @get:Exclude @set:Exclude
    var photoUrl : String
    set(url){
        imageUrl = url
    }
    get() {
        return if(!imageUrl.contains("http") && !imageUrl.contains(".com")) {
            "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/images%2F${uid}?alt=media&token=${imageUrl}"
        } else {
            imageUrl
        }
    }

    @get:Exclude
    val videoThumbnailUrl : String
    get() {
        return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/thumbnail_images%2F${uid}?alt=media&token=${imageUrl}"
    }

    @get:Exclude
    val localPath : String
    get() {
        return ContextStore.STORAGE_PATH + "/feed_image/${uid}" + ".jpg"
    }

    @Exclude
    fun pushToLocalStorage(context : Context){
        MediaHelper.pushToLocalStorage(context, localUrl, localPath)
        localUrl = ""
    }
}
