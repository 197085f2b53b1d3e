/*
 * Reads and writes notification records in Firestore through FirestoreHelper and reports each
 * outcome as an AppResult. The document and query reads fetch a snapshot and sort the helper's
 * answer into a failure, notLoaded, or a conversion. The two convert methods map a snapshot onto
 * Notification with toObject, then wrap it in NotificationData together with the snapshot and its
 * document id. The implemented writes hand either the inner notification or a field map straight
 * to the helper.
 */
package com.pelritia.unitejnv.apis

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirestoreApi
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.Notification
import com.pelritia.unitejnv.models.NotificationData
import com.pelritia.unitejnv.utils.LOG

class NotificationApi : FirestoreApi<NotificationData> {
    /**
     * The companion is a Singleton built from the constructor reference ::NotificationApi, so
     * instance access goes through whatever Singleton provides rather than through new objects.
     */
    companion object : Singleton<NotificationApi>(::NotificationApi)

    override suspend fun getCollectionFromFirestore(
        collectionPath: String,
        cache: Boolean
    ): AppResult<List<NotificationData>> {
        TODO("Not yet implemented")
    }

    override suspend fun getDocumentFromFirestore(
        collectionPath: String,
        documentPath: String,
        cache: Boolean
    ): AppResult<NotificationData> {
        val appResult = FirestoreHelper.getDocument(collectionPath, documentPath, cache)
        // There are four outcomes. A helper failure becomes NETWORK_REQUEST_FAILED, and the
        // helper's own message is dropped, unlike the query path. A success with a null value
        // becomes notLoaded. A snapshot of a missing document becomes DOES_NOT_EXIST. Only an
        // existing document reaches the conversion.
        return if (appResult.isSuccess) {
            if (appResult.value != null) {
                if (appResult.value.exists()) {
                    // The conversion can still succeed with a null value if toObject yields
                    // nothing for the document.
                    convertFirestoreDocumentSnapshot(appResult.value)
                } else {
                    LOG("feeds_api snapshot does not exist")
                    AppResult.failed(
                        AppResult.Error.DOES_NOT_EXIST.toString()
                    )
                }
            } else {
                AppResult.notLoaded()
            }
        } else {
            LOG("feeds_api network request failed")
            AppResult.failed(
                AppResult.Error.NETWORK_REQUEST_FAILED.toString()
            )
        }
    }

    override suspend fun getQueryFromFirestore(
        query: Query,
        cache: Boolean
    ): AppResult<List<NotificationData>> {
        val appResult = FirestoreHelper.getCollection(query, cache)
        // A failure is passed on; a null snapshot yields notLoaded; otherwise every document goes
        // through the list conversion.
        return if (!appResult.isSuccess) {
            // A failure without a message is passed on with an empty string as its message.
            AppResult.failed(appResult.message ?: "")
        } else if (appResult.value != null) {
            convertFirestoreQuerySnapshot(appResult.value)
        } else {
            AppResult.notLoaded()
        }
    }

    override suspend fun pushDocumentToFirestore(
        collectionPath: String,
        itemToInsert: NotificationData
    ): AppResult<String> {
        TODO("Not yet implemented")
    }

    override suspend fun postDocumentToFirestore(
        collectionPath: String,
        documentPath: String,
        itemToInsert: NotificationData
    ): AppResult<Unit> {
        // Only the inner notification is written, so the wrapper's snapshot reference never
        // reaches Firestore.
        return FirestoreHelper.post(collectionPath, documentPath, itemToInsert.notification, false)
    }

    override fun convertFirestoreQuerySnapshot(snapshot: QuerySnapshot): AppResult<List<NotificationData>> {
        LOG("notifications_api converting snapshot to class")
        val documents = snapshot.documents
        val fetchList = mutableListOf<NotificationData>()

        // A document whose conversion throws or yields null is skipped without failing the batch.
        // For example, five documents with one throwing give a list of four.
        documents.forEach { document ->
            val notificationData = try {
                document.toObject(Notification::class.java)?.let { notification ->
                    NotificationData().apply {
                        documentSnapshot = document
                        this.notification = notification
                        // The document key overwrites any notificationId read from the stored
                        // fields, so callers can address the document by this id.
                        this.notification.notificationId = document.id
                    }
                }
            } catch (e: Exception) {
                LOG("notifications_api error converting snapshot to class " + e.message)
                null
            }

            notificationData?.let { data ->
                fetchList.add(data)
            }
        }

        // The result is success even when every document was skipped or the snapshot was empty; an
        // empty list is returned then.
        return AppResult.success(fetchList)
    }

    override fun convertFirestoreDocumentSnapshot(snapshot: DocumentSnapshot): AppResult<NotificationData> {
        return try {
            LOG("notifications_api converting snapshot to class")
            val notificationData = snapshot.toObject(Notification::class.java)
                ?.let { notification ->
                    NotificationData().apply {
                        documentSnapshot = snapshot
                        this.notification = notification
                        this.notification.notificationId = snapshot.id
                    }
                }
            // This may be a success carrying null when toObject returns null for the snapshot.
            AppResult.success(notificationData)
        } catch (e: Exception) {
            LOG("notifications_api convert $e")
            // An exception without a message yields a failure with an empty message.
            AppResult.failed(e.message ?: "")
        }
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
        // The whole map goes to the helper in one call, and its result is returned unchanged.
        return FirestoreHelper.updateFields(collectionPath, documentPath, updates)
    }

    override suspend fun deleteDocumentFromFirestore(
        collectionPath: String,
        documentPath: String
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override fun streamCollectionFromFirestore(collectionPath: String): LiveData<List<NotificationData>?> {
        TODO("Not yet implemented")
    }

    override fun streamDocumentFromFirestore(
        collectionPath: String,
        documentPath: String
    ): LiveData<NotificationData?> {
        TODO("Not yet implemented")
    }

    override fun streamQueryFromFirestore(query: Query): LiveData<List<NotificationData>?> {
        TODO("Not yet implemented")
    }
}
