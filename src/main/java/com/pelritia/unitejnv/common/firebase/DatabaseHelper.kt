package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.utils.LOG
import java.util.HashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The Realtime Database twin of FirestoreHelper: wraps the callback-based calls as suspend
 * functions that return an AppResult, and the listeners as LiveData.
 */
object DatabaseHelper : DatabaseHelperApi {

    override fun fetch(path: String?, query: Query?): LiveData<AppResult<DataSnapshot>> =
        FirebaseQueryLiveData(path, query)

    override fun fetchForChild(path: String?, query: Query?): LiveData<AppResult<DataSnapshot>> =
        FirebaseQueryLiveDataForChild(path, query)

    /**
     * Reads once: the listener is removed after its first callback.
     */
    override suspend fun get(query: Query): AppResult<DataSnapshot> = suspendCoroutine { cont ->
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                LOG("database get on $query successful")
                cont.resume(AppResult.success(dataSnapshot))
            }

            override fun onCancelled(databaseError: DatabaseError) {
                LOG("database get on $query failed ${databaseError.message}")
                cont.resume(AppResult.failed(databaseError.message))
            }
        })
    }

    override suspend fun get(path: String): AppResult<DataSnapshot> = get(reference(path))

    override suspend fun post(path: String, value: Any): AppResult<Unit> =
        complete("post", path, reference(path).setValue(value))

    /**
     * push() makes the key on the client, in time order, so it is known before the write and is
     * returned as the new child's key.
     */
    override suspend fun push(path: String, value: Any): AppResult<String> {
        val ref = reference(path).push()
        val result = complete("push", path, ref.setValue(value))
        return if (result.isSuccess) AppResult.success(ref.key) else AppResult.failed(result.message ?: "")
    }

    override suspend fun updateChildren(path: String, updates: HashMap<String, Any>): AppResult<Unit> =
        complete("update", path, reference(path).updateChildren(updates))

    /**
     * Sets the value at path itself, so a path such as "chats/room/message/s" changes one field.
     */
    override suspend fun updateChild(path: String, value: Any): AppResult<Unit> =
        complete("update", path, reference(path).setValue(value))

    override suspend fun delete(path: String): AppResult<Unit> =
        complete("delete", path, reference(path).removeValue())

    private fun reference(path: String) = FirebaseDatabase.getInstance().getReference(path)

    private suspend fun complete(action: String, path: String, task: Task<Void>): AppResult<Unit> =
        suspendCoroutine { cont ->
            task.addOnSuccessListener {
                LOG("database $action on $path successful")
                cont.resume(AppResult.success(Unit))
            }.addOnFailureListener {
                LOG("database $action on $path failed ${it.message}")
                cont.resume(AppResult.failed(it.message ?: ""))
            }
        }
}
