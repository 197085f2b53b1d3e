/*
 * Reads and writes feed posts in Cloud Firestore through FirestoreHelper. Each stored document
 * becomes a FeedData that wraps the mapped Feed, sets feedId from the document id and keeps the
 * source DocumentSnapshot. One-shot reads return AppResult, while streamDocumentFromFirestore maps
 * the helper's LiveData. Writes pass straight through to the helper, and a push sends only the
 * inner Feed, not the wrapper.
 */
package com.pelritia.unitejnv.apis

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirestoreApi
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.utils.LOG

class FeedApi: FirestoreApi<FeedData> {

    companion object: Singleton<FeedApi>(::FeedApi)

    override suspend fun getCollectionFromFirestore(
        collectionPath: String,
        cache: Boolean
    ): AppResult<List<FeedData>> {
        TODO("Not yet implemented")
    }

    /*----------------------------------------FIRESTORE----------------------------------------*/

    override suspend fun getDocumentFromFirestore(
        collectionPath: String,
        documentPath: String,
        cache: Boolean
    ): AppResult<FeedData> {
        // The cache flag is passed on to the helper, which decides whether to read from the local
        // cache or the server.
        val result = FirestoreHelper.getDocument(collectionPath, documentPath, cache)
        if(!result.isSuccess){
            LOG("feeds_api network request failed")
            // Any helper failure is reported as NETWORK_REQUEST_FAILED, and the helper's own
            // message is dropped.
            return AppResult.failed(AppResult.Error.NETWORK_REQUEST_FAILED.toString())
        }
        val snapshot = result.value
        // The let block ends in an if statement, so it yields Unit and the elvis fires only when
        // the snapshot is null. That case gives notLoaded, and an existing-but-empty path gives
        // DOES_NOT_EXIST.
        snapshot?.let {
            if(!snapshot.exists()){
                LOG("feeds_api snapshot does not exist")
                return AppResult.failed(AppResult.Error.DOES_NOT_EXIST.toString())
            }
        } ?: return AppResult.notLoaded()
        return convertFirestoreDocumentSnapshot(snapshot)

    }

    override suspend fun getQueryFromFirestore(
        query: Query,
        cache: Boolean
    ): AppResult<List<FeedData>> {
        val result = FirestoreHelper.getCollection(query, cache)
        // Unlike the document read, this forwards the helper's message, or an empty string if it
        // has none.
        if (!result.isSuccess) return AppResult.failed(result.message ?: "")

        result.value?.let {
            return convertFirestoreQuerySnapshot(it)
        } ?: return AppResult.notLoaded()

    }

    override suspend fun pushDocumentToFirestore(
        collectionPath: String,
        t: FeedData
    ): AppResult<String> {
        // Only the Feed model is written, so the wrapper's snapshot field never reaches the store.
        return FirestoreHelper.push(collectionPath, t.feed)
    }

    override suspend fun postDocumentToFirestore(
        collectionPath: String,
        documentPath: String,
        t: FeedData
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override fun convertFirestoreQuerySnapshot(snapshot: QuerySnapshot): AppResult<List<FeedData>> {
        LOG("feeds_api converting snapshot to class")
        // Each document is converted on its own, and both thrown errors and null mappings are
        // dropped by filterNotNull. For example, five documents with two unreadable give three
        // items, still wrapped in success.
        val classList = snapshot.documents.map {
            var feed: FeedData? = null
            try{
                it.toObject(Feed::class.java)?.let {feed_ -> //convert document to object
                    feed = FeedData().apply {
                        // The outer lambda's it is the DocumentSnapshot here, since the inner
                        // lambda names its value feed_.
                        documentSnapshot = it
                        this.feed = feed_
                        // feedId is set after mapping, so the document id always replaces any
                        // feedId value stored in the document's fields.
                        this.feed.feedId = it.id
                    }
                }
            }catch (e: Exception){
                LOG("feeds_api error converting snapshot to class ${e.message}")
            }
            feed
        }.filterNotNull()
        return AppResult.success(classList)
    }

    override fun convertFirestoreDocumentSnapshot(snapshot: DocumentSnapshot): AppResult<FeedData> {
        return try {
            LOG("feeds_api converting snapshot to class")
            var feed: FeedData? = null
            snapshot.toObject(Feed::class.java)?.let {feed_ -> //convert document to object
                feed = FeedData().apply {
                    documentSnapshot = snapshot
                    this.feed = feed_
                    this.feed.feedId = snapshot.id
                }
            }
            // This can be success with a null value when toObject returns null, for example for a
            // snapshot of a document that does not exist.
            AppResult.success(feed)
        } catch (e: Exception){
            LOG("feeds_api convert $e")
            // A mapping exception becomes a failed result with its message, or an empty string.
            AppResult.failed(e.message ?: "")
        }
    }

    override suspend fun updateFieldToFirestore(
        collectionPath: String,
        documentPath: String,
        field: String,
        value: Any?
    ): AppResult<Unit> {
        // Delegates unchanged; a null value is passed through to the helper as is.
        return FirestoreHelper.updateField(
            collectionPath,
            documentPath,
            field,
            value
        )
    }

    override suspend fun updateFieldsToFirestore(
        collectionPath: String,
        documentPath: String,
        updates: HashMap<String, Any?>
    ): AppResult<Unit> {
        // All entries of the map go to the helper in one call, and its result is returned
        // unchanged.
        return FirestoreHelper.updateFields(
            collectionPath,
            documentPath,
            updates
        )
    }


    override suspend fun deleteDocumentFromFirestore(
        collectionPath: String,
        documentPath: String
    ): AppResult<Unit> {
        // Delegates to the helper and returns its result unchanged.
        return FirestoreHelper.delete(
            collectionPath,
            documentPath
        )
    }

    override fun streamCollectionFromFirestore(
        collectionPath: String
    ): LiveData<List<FeedData>?> {
        TODO("Not yet implemented")
    }

    override fun streamDocumentFromFirestore(
        collectionPath: String,
        documentPath: String
    ): LiveData<FeedData?> {
        // Each document emission is converted, and a failed fetch or a failed conversion both
        // reach observers as null.
        return Transformations.map(FirestoreHelper.fetchDocument(collectionPath, documentPath)) {
            if(it.isSuccess){
                convertFirestoreDocumentSnapshot(it.value!!).value
            } else {
                null
            }
        }
    }

    override fun streamQueryFromFirestore(
        query: Query
    ): LiveData<List<FeedData>?> {
        TODO("Not yet implemented")
    }

}
