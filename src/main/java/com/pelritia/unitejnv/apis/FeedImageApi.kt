/*
 * Uploads a feed image's local file to Firebase Storage, then writes the image object into a field
 * of a parent Firestore document. The steps run in a fixed order: the file must exist, the upload
 * must succeed and return a path, the photo URL is cut from that path, and only then is the parent
 * document updated. Each failure along the way returns a failed AppResult with a message instead
 * of throwing. Callers reach one shared instance through the companion object.
 */
package com.pelritia.unitejnv.apis

import android.net.Uri
import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.common.FIREBASEKEYS
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirebaseStorageHelper
import com.pelritia.unitejnv.common.firebase.FirestoreApi
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.enums.ImageUploadOption
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.utils.LOG
import java.io.File

class FeedImageApi : FirestoreApi<FeedImage> {

    /**
     * The factory lambda passed to Singleton is how the shared FeedImageApi instance gets built.
     */
    companion object : Singleton<FeedImageApi>({ FeedImageApi() })

    override suspend fun getDocumentFromFirestore(
        collectionPath: String,
        documentPath: String,
        cache: Boolean
    ): AppResult<FeedImage> {
        TODO("Not yet implemented")
    }

    override suspend fun getQueryFromFirestore(
        query: Query,
        cache: Boolean
    ): AppResult<List<FeedImage>> {
        TODO("Not yet implemented")
    }

    override suspend fun getCollectionFromFirestore(
        collectionPath: String,
        cache: Boolean
    ): AppResult<List<FeedImage>> {
        TODO("Not yet implemented")
    }

    override suspend fun postDocumentToFirestore(
        collectionPath: String,
        documentPath: String,
        t: FeedImage
    ): AppResult<Unit> {
        // collectionPath and documentPath name the parent document to update, not where the image
        // is stored; a missing local file ends the call before anything is uploaded.
        val file = File(t.localPath)
        if (!file.exists()) {
            return AppResult.failed("image does not exist")
        }

        val imageUri = Uri.fromFile(File(t.localPath))
        // The storage path is keyed only by the image uid, so two uploads with the same uid use
        // the same path.
        val uploadPath = "/images/${t.uid}"
        val imageUploadResult =
            FirebaseStorageHelper.post(uploadPath, imageUri)
        if (!imageUploadResult.isSuccess) {
            // The helper's message may be null, in which case an empty string is used.
            return AppResult.failed(imageUploadResult.message ?: "")
        }
        LOG("feed_image_api image uploaded now updating parent item")

        // A successful upload still needs a returned path, since the photo URL is taken from it.
        val path =
            imageUploadResult.value ?: return AppResult.failed("upload path should be present")

        // the stored photo url is the part after "token="
        val urlParts = path.split("token=", limit = 2)
        // For a path like "...&token=abc", the split gives ["...&", "abc"] and photoUrl becomes
        // "abc"; it is set here so the object written below carries it.
        t.photoUrl = urlParts[1]

        // field of the parent document to update depends on the upload option
        val map = if (t.imageUploadOption == ImageUploadOption.FEED_IMAGE)
            // arrayUnion adds the image to the feedImages array without duplicating an equal
            // element, while the profile and timeline branches replace their field outright; any
            // other option falls to timelineImage.
            hashMapOf<String, Any?>(FIREBASEKEYS.FEED.feedImages to FieldValue.arrayUnion(t))
        else if (t.imageUploadOption == ImageUploadOption.PROFILE_IMAGE)
            hashMapOf<String, Any?>(FIREBASEKEYS.USER.profileImage to t)
        else
            hashMapOf<String, Any?>(FIREBASEKEYS.USER.timelineImage to t)

        // If this update fails, the already uploaded file is left in storage.
        return FirestoreHelper.updateFields(collectionPath, documentPath, map)
    }

    override fun convertFirestoreQuerySnapshot(snapshot: QuerySnapshot): AppResult<List<FeedImage>> {
        TODO("Not yet implemented")
    }

    override fun convertFirestoreDocumentSnapshot(snapshot: DocumentSnapshot): AppResult<FeedImage> {
        TODO("Not yet implemented")
    }

    override suspend fun updateFieldToFirestore(
        collectionPath: String,
        documentPath: String,
        field: String,
        value: Any?
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun updateFieldsToFirestore(
        collectionPath: String,
        documentPath: String,
        updates: HashMap<String, Any?>
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun deleteDocumentFromFirestore(
        collectionPath: String,
        documentPath: String
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun pushDocumentToFirestore(
        collectionPath: String,
        t: FeedImage
    ): AppResult<String> {
        TODO("Not yet implemented")
    }

    override fun streamCollectionFromFirestore(collectionPath: String): LiveData<List<FeedImage>?> {
        TODO("Not yet implemented")
    }

    override fun streamDocumentFromFirestore(
        collectionPath: String,
        documentPath: String
    ): LiveData<FeedImage?> {
        TODO("Not yet implemented")
    }

    override fun streamQueryFromFirestore(query: Query): LiveData<List<FeedImage>?> {
        TODO("Not yet implemented")
    }


}
