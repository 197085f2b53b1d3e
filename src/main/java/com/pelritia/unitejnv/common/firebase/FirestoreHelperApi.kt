/*
 * Declares the untyped Firestore operations that FirestoreHelper implements. Suspend reads and
 * writes return AppResult around raw snapshots, ids or Unit, and LiveData streams cover a document
 * or a query.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.pelritia.unitejnv.common.AppResult

interface FirestoreHelperApi {
    suspend fun getDocument(
        collectionPath: String,
        documentPath: String,
        cache : Boolean) : AppResult<DocumentSnapshot>

    suspend fun getCollection(
        collectionPath: String,
        cache : Boolean) : AppResult<QuerySnapshot>

    suspend fun getCollection(
        query : Query,
        cache : Boolean) : AppResult<QuerySnapshot>

    suspend fun post(
        collectionPath: String,
        documentPath: String,
        value: Any?,
        merge : Boolean) : AppResult<Unit>

    /**
     * Unlike post, push takes no document id; in FirestoreHelper the returned String is the
     * generated id.
     */
    suspend fun push(
        collectionPath: String,
        value: Any?) : AppResult<String>

    suspend fun delete(
        collectionPath: String,
        documentPath: String): AppResult<Unit>

    fun fetchDocument(
        collectionPath: String,
        documentPath: String
    ): LiveData<AppResult<DocumentSnapshot>>

    /**
     * Both arguments default to null, so callers can pass either a collection path or a query by
     * name.
     */
    fun fetchCollection(
        collectionPath: String? = null,
        query : Query? = null): LiveData<AppResult<QuerySnapshot>>

    suspend fun updateField(
        collectionPath: String,
        documentPath: String,
        field : String,
        value: Any?): AppResult<Unit>

    suspend fun updateFields(
        collectionPath: String,
        documentPath: String,
        updates: HashMap<String,Any?>): AppResult<Unit>
}
