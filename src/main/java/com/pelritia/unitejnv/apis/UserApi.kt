/*
 * Reads, writes, updates and deletes user documents in Firestore through FirestoreHelper, and
 * wraps each outcome in an AppResult. On a single-document read, the helper's result is checked
 * for success and for a present snapshot, and the document must exist before it is converted to a
 * User. A query read passes its QuerySnapshot to convertFirestoreQuerySnapshot, which maps every
 * document to a User and sets its userId from the document id. Writes, field updates and deletes
 * hand their arguments straight to the helper and return its result unchanged.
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
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.utils.LOG

class UserApi :
    FirestoreApi<User> {

    companion object : Singleton<UserApi>(::UserApi)

    override suspend fun getCollectionFromFirestore(collectionPath: String, cache: Boolean): AppResult<List<User>> {
        TODO("Not yet implemented")
    }

    override suspend fun getDocumentFromFirestore(collectionPath: String, documentPath: String, cache: Boolean): AppResult<User> {
        // Three outcomes follow from this result: a failure, a success with no snapshot (which
        // becomes notLoaded), or a snapshot that still has to pass the existence check.
        val result = FirestoreHelper.getDocument(collectionPath, documentPath, cache)
        if (result.isSuccess) {
            return result.value?.let { snapshot ->
                //convert snapshot after asserting the document's existence
                // Firestore returns a snapshot even for an absent document, and toObject gives
                // null for it. This check turns that case into an explicit error instead of a null
                // user.
                if (snapshot.exists()) {
                    convertFirestoreDocumentSnapshot(snapshot)

                } else {
                    LOG( "user_api snapshot does not exist")
                    // The error constant's string form becomes the failure message, so callers
                    // must compare against that text to detect a missing user.
                    AppResult.failed(AppResult.Error.DOES_NOT_EXIST.toString())
                }
            }?: AppResult.notLoaded()
        } else {
            LOG("user_api network request failed")
            // Any message from the helper is dropped here and replaced by NETWORK_REQUEST_FAILED,
            // whereas getQueryFromFirestore forwards the helper's own message.
            return AppResult.failed(AppResult.Error.NETWORK_REQUEST_FAILED.toString())
        }
    }

    /**
     * A failed request passes its message on, and a success without a value becomes notLoaded.
     */
    override suspend fun getQueryFromFirestore(query: Query, cache: Boolean): AppResult<List<User>> {
        val result = FirestoreHelper.getCollection(query, cache)
        if (!result.isSuccess) return AppResult.failed(result.message ?: "")
        return result.value?.let {
            convertFirestoreQuerySnapshot(it)
        }?: AppResult.notLoaded()
    }

    override fun streamCollectionFromFirestore(collectionPath: String): LiveData<List<User>?> {
        TODO("Not yet implemented")
    }

    override fun streamDocumentFromFirestore(collectionPath: String, documentPath: String): LiveData<User?> {
        TODO("Not yet implemented")
    }

    override fun streamQueryFromFirestore(query: Query): LiveData<List<User>?> {
        TODO("Not yet implemented")
    }

    override suspend fun pushDocumentToFirestore(collectionPath: String, t: User): AppResult<String> {
        TODO("Not yet implemented")
    }

    override suspend fun postDocumentToFirestore(
        collectionPath: String,
        documentPath: String,
        t: User
    ): AppResult<Unit> {
        // The User object is written at the given collection and document path, and the helper's
        // AppResult is returned as is.
        return FirestoreHelper.post(collectionPath, documentPath, t, false)
    }

    override fun convertFirestoreQuerySnapshot(snapshot: QuerySnapshot): AppResult<List<User>> {
        LOG("User_api converting snapshot to class")
        // mapNotNull drops each document whose conversion throws or yields null, so the list can
        // be shorter than the snapshot; for example, five documents with one malformed give a
        // four-user success. An empty snapshot gives an empty success, not a failure.
        val list = snapshot.documents.mapNotNull { document ->
            try {
                val user = document.toObject(User::class.java)
                //sync local data user id with firestore document
                user?.userId = document.id

                user

            } catch(e: Exception) {
                LOG("feeds_api error converting snapshot to class " + e.message)
                null
            }

        }

        LOG("User list size: " + list.size)


        return AppResult.success(list)
    }

    override fun convertFirestoreDocumentSnapshot(snapshot: DocumentSnapshot): AppResult<User> {
        return try {
            LOG("user_api converting snapshot to class")
            // getDocumentFromFirestore calls this only after exists() is true. A mapping exception
            // becomes a failed result that carries the exception message, or an empty string when
            // it has none.
            val user = snapshot.toObject(User::class.java)
            //sync local data user id with firestore document
            user?.userId = snapshot.id

            AppResult.success(user)
        } catch(e: Exception) {
            LOG("user_api.convert $e")
            AppResult.failed(e.message?:"")
        }
    }

    override suspend fun updateFieldToFirestore(collectionPath: String, documentPath: String, field: String, value: Any?): AppResult<Unit> {
        // The single-field change goes to the helper with its value, which may be null, and the
        // helper's result is returned unchanged.
        return FirestoreHelper.updateField(collectionPath, documentPath, field, value)
    }

    override suspend fun updateFieldsToFirestore(
        collectionPath: String,
        documentPath: String,
        updates: HashMap<String, Any?>
    ): AppResult<Unit> {
        // All entries in the map are handed over in one helper call, and its result is returned as
        // is.
        return FirestoreHelper.updateFields(collectionPath, documentPath, updates)
    }

    override suspend fun deleteDocumentFromFirestore(
        collectionPath: String,
        documentPath: String
    ): AppResult<Unit> {
        return FirestoreHelper.delete(collectionPath, documentPath)
    }
}
