/*
 * Repository for feed posts, built on the generic Firestore repository and given the FeedApi
 * instance as its `api`. Each method either passes a collection and document path straight to that
 * api or adapts its result, such as unwrapping FeedData to Feed or turning a failed query into
 * null. Writes to likes, comments, report and images replace a single field. Creating a post
 * writes the new document id back into the model, and deleting a post removes its stored images
 * first.
 */
package com.pelritia.unitejnv.repos

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.apis.FeedApi
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.common.FIREBASEKEYS
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirebaseStorageHelper
import com.pelritia.unitejnv.common.firebase.FirestoreRepo
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData

class FeedRepo: FirestoreRepo<FeedData>(FeedApi.Companion::getInstance) {
    /**
     * A single FeedRepo is built through the Singleton base from this constructor, and feedPath
     * names the collection that deleteFeed targets.
     */
    companion object : Singleton<FeedRepo>(::FeedRepo){
        fun feedPath(): String{
            return "feeds"
        }
    }

    /**
     * On a non-empty id, that id is stored in feedData.feed.feedId and returned. On a null or
     * empty id, null is returned and feedId is left unchanged.
     */
    suspend fun pushFeedToFirestore(collectionPath: String, feedData: FeedData): String?{
        val response = api.pushDocumentToFirestore(collectionPath, feedData)
        return if(!response.value.isNullOrEmpty()) {
            feedData.feed.feedId = response.value
            response.value
        }
        else null
    }

    /**
     * Yields null when the api returns no FeedData.
     */
    suspend fun getFeedFromFirestore(collectionPath: String, documentPath: String, fromCache: Boolean): Feed?{
        return api.getDocumentFromFirestore(collectionPath, documentPath, fromCache).value?.feed
    }

    fun fetchFeedFromFirestore(collectionPath: String, documentPath: String): LiveData<FeedData?> {
        return api.streamDocumentFromFirestore(collectionPath, documentPath)
    }

    suspend fun queryFeeds(query: Query): List<FeedData>?{
        // The cache is skipped, so the query goes to the server. A failure gives null, not an
        // empty list.
        val response = api.getQueryFromFirestore(query = query, cache = false)
        return if(response.isSuccess) response.value
        else null
    }

    /**
     * The whole likes field is overwritten, so callers must pass the full list, not only the
     * change.
     */
    suspend fun updateLikeCount(collectionPath: String, documentPath: String, likes: List<String>){
        val data = hashMapOf<String, Any?>(
            FIREBASEKEYS.FEED.likes to likes)

        api.updateFieldsToFirestore(collectionPath, documentPath, data)
    }

    /**
     * Same whole-field overwrite as updateLikeCount, applied to the comments.
     */
    suspend fun updateComments(collectionPath: String, documentPath: String, comments: List<Comment>){
        val data = hashMapOf<String, Any?>(
            FIREBASEKEYS.FEED.comments to comments)

        api.updateFieldsToFirestore(collectionPath, documentPath, data)
    }

    /**
     * A null report writes null into the report field.
     */
    suspend fun updateFeedReport(collectionPath: String, documentPath: String, report: FeedReportType?){
        val data = hashMapOf<String, Any?>(
            FIREBASEKEYS.FEED.feedReportType to report)

        api.updateFieldsToFirestore(collectionPath, documentPath, data)
    }

    suspend fun updateFeedImageList(collectionPath: String, documentPath: String){
        // "fIs" is cleared to an empty list, not null, so the post stays readable while its
        // images upload.
        val data = hashMapOf<String, Any?>(
            FIREBASEKEYS.FEED.feedImages to emptyList<Any>())

        api.updateFieldsToFirestore(collectionPath, documentPath, data)
    }

    suspend fun deleteFeed(feed: Feed): AppResult<Unit>{
        // Each image is deleted at "images/<uid>" before the document. Only the document
        // deletion's result is returned.
        for(fi in feed.feedImages){
            FirebaseStorageHelper.delete("images/${fi.uid}")
        }
        return api.deleteDocumentFromFirestore(collectionPath = feedPath(), documentPath = feed.feedId)
    }
}
