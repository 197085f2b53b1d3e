/*
 * Implements FirestoreHelperApi by wrapping calls on the default FirebaseFirestore instance as
 * suspend functions that resume with AppResult. Each one-shot call builds a reference from the
 * paths, starts the Task and logs the outcome. It then resumes from the success listener, or
 * resumes as failed when the failure carries a message. A read with cache true uses Source.CACHE,
 * which answers from the local cache only; false uses the default get. The fetch methods instead
 * return LiveData wrappers that listen for snapshots while they are observed.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.utils.LOG
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Reassignable top-level reference of the interface type; it defaults to FirestoreHelper and can
 * point at any other FirestoreHelperApi implementation.
 */
var FirebaseFirestoreHelper : FirestoreHelperApi = FirestoreHelper

object FirestoreHelper : FirestoreHelperApi{
    /**
     * The query overload holds the read logic; the path overload below only turns a collection
     * path into a query and delegates here.
     */
    override suspend fun getCollection(query: Query, cache: Boolean): AppResult<QuerySnapshot> = suspendCoroutine { cont ->
        val source = Source.CACHE
        // With cache true the query is answered from the local cache alone, with no server round
        // trip; otherwise get() with no source follows the library default.
        if (cache) {
            query
                .get(source)
                .addOnSuccessListener {
                    LOG("firestore_db get on $query successful")
                    cont.resume(AppResult.success(it))
                }.addOnFailureListener {
                    LOG("firestore_db get on $query failed ${it.message}")
                    if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                }
        } else {
            query
                .get()
                .addOnSuccessListener {
                    LOG("firestore_db get on $query successful")
                    cont.resume(AppResult.success(it))
                }.addOnFailureListener {
                    LOG("firestore_db get on $query failed ${it.message}")
                    if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                }
        }
    }

    /**
     * A CollectionReference is itself a Query, so the whole collection is read through the query
     * overload with the same cache flag.
     */
    override suspend fun getCollection(collectionPath: String, cache: Boolean): AppResult<QuerySnapshot> {
        val ref = FirebaseFirestore.getInstance().collection(collectionPath)
        return getCollection(ref, cache)
    }

    /**
     * Reads one document with the same cache choice as getCollection; success hands back the raw
     * DocumentSnapshot for the caller to convert.
     */
    override suspend fun getDocument(
        collectionPath: String,
        documentPath: String,
        cache: Boolean
    ): AppResult<DocumentSnapshot> = suspendCoroutine { cont ->
        val source = Source.CACHE
        val ref = FirebaseFirestore.getInstance().collection(collectionPath).document(documentPath)
        if (cache) {
            ref
                .get(source)
                .addOnSuccessListener {
                    LOG("firestore_db get on $collectionPath successful")
                    cont.resume(AppResult.success(it))
                }.addOnFailureListener {
                    LOG("firestore_db get on $collectionPath failed ${it.message}")
                    if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                }
        } else {
            ref.get()
                .addOnSuccessListener {
                    LOG("firestore_db get on $collectionPath successful")
                    cont.resume(AppResult.success(it))
                }.addOnFailureListener {
                    LOG("firestore_db get on $collectionPath failed ${it.message}")
                    if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                }
        }
    }

    /**
     * Changes one field of an existing document; update, unlike set, does not create a document
     * that is missing.
     */
    override suspend fun updateField(collectionPath: String, documentPath: String, field: String, value: Any?): AppResult<Unit> = suspendCoroutine { cont ->
            val ref = FirebaseFirestore.getInstance().collection(collectionPath).document(documentPath)
            ref.update(field, value)
                .addOnSuccessListener {
                    LOG("firestore_db child post on $collectionPath successful")
                    cont.resume(AppResult.success(Unit))
                }.addOnFailureListener {
                    LOG("firestore_db child post on $collectionPath failed ${it.message}")
                    if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                }
    }

    /**
     * Resumes with success(Unit) once the delete task completes successfully.
     */
    override suspend fun delete(collectionPath: String, documentPath: String): AppResult<Unit> = suspendCoroutine { cont ->
            val ref = FirebaseFirestore.getInstance().collection(collectionPath).document(documentPath)
            ref.delete()
                .addOnSuccessListener {
                    LOG("firestore_db delete on $collectionPath successful")
                    cont.resume(AppResult.success(Unit))
                }.addOnFailureListener {
                    LOG("firestore_db delete on $collectionPath failed ${it.message}")
                    if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                }
        }


    /**
     * document() with no argument creates a reference with a generated id before anything is
     * written, so that id is known and is returned on success.
     */
    override suspend fun push(collectionPath: String, value: Any?): AppResult<String> =
        suspendCoroutine { cont ->
                val ref = FirebaseFirestore.getInstance().collection(collectionPath).document()

                // value must not be null: the !! throws before any write starts.
                ref.set(value!!)
                    .addOnSuccessListener {
                        LOG("firestore_db post on $collectionPath successful")
                        cont.resume(AppResult.success(ref.id))
                    }.addOnFailureListener {
                        LOG("firestore_db post on $collectionPath failed ${it.message}")
                        if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                    }
        }

    override suspend fun post(
        collectionPath: String,
        documentPath: String,
        value: Any?,
        merge: Boolean
    ): AppResult<Unit> = suspendCoroutine { cont ->
            val ref = FirebaseFirestore.getInstance().collection(collectionPath).document(documentPath)
            // With merge true, SetOptions.merge writes only the given fields and keeps the
            // document's others; with merge false, set replaces the whole document.
            if (merge){
                ref.set(value!!, SetOptions.merge())
                    .addOnSuccessListener {
                        LOG("firestore_db post on $collectionPath successful")
                        cont.resume(AppResult.success(Unit))
                    }.addOnFailureListener {
                        LOG("firestore_db post on $collectionPath failed ${it.message}")
                        if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                    }
            } else {
                ref.set(value!!)
                    .addOnSuccessListener {
                        LOG("firestore_db post on $collectionPath successful")
                        cont.resume(AppResult.success(Unit))
                    }.addOnFailureListener {
                        LOG("firestore_db post on $collectionPath failed ${it.message}")
                        if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
                    }
            }
        }


    /**
     * Applies every entry of updates in one update call, so the changes succeed or fail together;
     * as with updateField, the document must already exist.
     */
    override suspend fun updateFields(
        collectionPath: String,
        documentPath: String,
        updates: HashMap<String, Any?>
    ): AppResult<Unit> = suspendCoroutine { cont ->
        val ref = FirebaseFirestore.getInstance().collection(collectionPath).document(documentPath)
        ref.update(updates)
            .addOnSuccessListener {
                LOG("firestore_db update on $collectionPath successful")
                cont.resume(AppResult.success(Unit))
            }.addOnFailureListener {
                LOG("firestore_db update on $collectionPath failed ${it.message}")
                if (it.message!= null) cont.resume(AppResult.failed(it.message!!))
            }


    }

    /**
     * Passes both nullable arguments straight to FirestoreQueryLiveData and does no read here.
     */
    override fun fetchCollection(collectionPath: String?, query: Query?): LiveData<AppResult<QuerySnapshot>> {
        return FirestoreQueryLiveData(collectionPath, query)
    }

    override fun fetchDocument(
        collectionPath: String,
        documentPath: String
    ): LiveData<AppResult<DocumentSnapshot>> {
        // Only the reference is built here; FirestoreDocumentLiveData attaches its listener when
        // it gains an active observer and removes it when it becomes inactive.
        val ref = FirebaseFirestore.getInstance().collection(collectionPath).document(documentPath)
        return FirestoreDocumentLiveData(ref)
    }


}
