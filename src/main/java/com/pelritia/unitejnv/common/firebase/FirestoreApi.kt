/*
 * Declares a typed Firestore contract for one model type T. One-shot reads and writes are suspend
 * functions returning AppResult, while the stream methods return LiveData with nullable values.
 * Reads take a cache flag. Two converter methods turn raw document and query snapshots into T or
 * List<T>.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.pelritia.unitejnv.common.AppResult

interface FirestoreApi<T> {
    suspend fun getDocumentFromFirestore(
        collectionPath : String,
        documentPath : String,
        cache : Boolean) : AppResult<T>

    fun streamDocumentFromFirestore(
        collectionPath : String,
        documentPath : String) : LiveData<T?>

    suspend fun postDocumentToFirestore(
        collectionPath : String,
        documentPath : String,
        document : T) : AppResult<Unit>

    /**
     * Takes no document path and returns a String on success, unlike postDocumentToFirestore,
     * which is given the path and returns Unit.
     */
    suspend fun pushDocumentToFirestore(
        collectionPath : String,
        document : T) : AppResult<String>

    suspend fun getCollectionFromFirestore(
        collectionPath : String,
        cache : Boolean) : AppResult<List<T>>

    fun streamCollectionFromFirestore(
        collectionPath : String) : LiveData<List<T>?>

    suspend fun getQueryFromFirestore(
        query : Query,
        cache : Boolean) : AppResult<List<T>>

    fun streamQueryFromFirestore(query : Query) : LiveData<List<T>?>

    suspend fun deleteDocumentFromFirestore(
        collectionPath : String,
        documentPath : String) : AppResult<Unit>

    suspend fun updateFieldToFirestore(
        collectionPath: String,
        documentPath: String,
        field : String,
        value : Any?) : AppResult<Unit>

    /**
     * Takes several field-to-value pairs at once in a HashMap, and null values are allowed.
     */
    suspend fun updateFieldsToFirestore(
        collectionPath: String,
        documentPath: String,
        updates : HashMap<String,Any?>) : AppResult<Unit>

    fun convertFirestoreDocumentSnapshot(snapshot: DocumentSnapshot) : AppResult<T>

    fun convertFirestoreQuerySnapshot(snapshot: QuerySnapshot) : AppResult<List<T>>


}
