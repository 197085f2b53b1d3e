/*
 * Reads user documents by query and wraps each one, together with its source snapshot, in a
 * UserData object. getQueryFromFirestore fetches through FirestoreHelper.getCollection and passes
 * a present QuerySnapshot to convertFirestoreQuerySnapshot. That method deserializes each document
 * as a User, stamps the document id into userId, and builds a UserData that holds both the user
 * and the raw DocumentSnapshot. A failed fetch returns the helper's message, and a success without
 * a snapshot returns notLoaded.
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
import com.pelritia.unitejnv.models.UserData
import com.pelritia.unitejnv.utils.LOG

class UserDataApi :
    FirestoreApi<UserData> {

    companion object : Singleton<UserDataApi>(::UserDataApi)

    override suspend fun getCollectionFromFirestore(collectionPath: String, cache: Boolean): AppResult<List<UserData>> {
        TODO("Not yet implemented")
    }

    override suspend fun getDocumentFromFirestore(collectionPath: String, documentPath: String, cache: Boolean): AppResult<UserData> {
        TODO("Not yet implemented")
    }

    /**
     * A failed request passes its message on, and a success without a value becomes notLoaded.
     */
    override suspend fun getQueryFromFirestore(query: Query, cache: Boolean): AppResult<List<UserData>> {
        val result = FirestoreHelper.getCollection(query, cache)
        // The helper's failure message is forwarded, or an empty string if it is null; no fixed
        // error code is substituted.
        if (!result.isSuccess) return AppResult.failed(result.message ?: "")
        return result.value?.let {
            convertFirestoreQuerySnapshot(it)
        }?: AppResult.notLoaded()
    }

    override fun streamCollectionFromFirestore(collectionPath: String): LiveData<List<UserData>?> {
        TODO("Not yet implemented")
    }

    override fun streamDocumentFromFirestore(collectionPath: String, documentPath: String): LiveData<UserData?> {
        TODO("Not yet implemented")
    }

    override fun streamQueryFromFirestore(query: Query): LiveData<List<UserData>?> {
        TODO("Not yet implemented")
    }

    override suspend fun pushDocumentToFirestore(collectionPath: String, t: UserData): AppResult<String> {
        TODO("Not yet implemented")
    }

    override suspend fun postDocumentToFirestore(
        collectionPath: String,
        documentPath: String,
        t: UserData
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override fun convertFirestoreQuerySnapshot(snapshot: QuerySnapshot): AppResult<List<UserData>> {
        LOG("user_data_api converting snapshot to class")
        // Documents whose deserialization throws, or yields a null User, are skipped by
        // mapNotNull. A snapshot of three documents with one malformed therefore gives two
        // UserData entries.
        val list = snapshot.documents.mapNotNull { document ->
            try {
                // Documents are mapped to User, not UserData; the UserData wrapper is then built
                // by hand around the mapped user.
                val user = document.toObject(User::class.java)
                //sync local data user id with firestore document
                user?.userId = document.id

                //get user data
                user?.let {
                    UserData().apply {
                        // The raw snapshot is kept next to the mapped user, so any fields that
                        // User does not map can still be read from it.
                        this.documentSnapshot = document
                        this.user = it
                        this.user.userId = document.id
                    }
                }

            } catch(e: Exception) {
                LOG("user_data_api error converting snapshot to class " + e.message)
                null
            }

        }


        // The result is a success even if every document failed conversion; in that case the list
        // is simply empty.
        return AppResult.success(list)
    }

    override fun convertFirestoreDocumentSnapshot(snapshot: DocumentSnapshot): AppResult<UserData> {
        TODO("Not yet implemented")
    }

    override suspend fun updateFieldToFirestore(collectionPath: String, documentPath: String, field: String, value: Any?): AppResult<Unit> {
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
}
