/*
 * Declares database access in two kinds of call. fetch and fetchForChild return LiveData that
 * keeps delivering results while it is observed. The suspending methods each perform one read,
 * write or delete and report the outcome as an AppResult; push returns a String result, where post
 * returns Unit.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.pelritia.unitejnv.common.AppResult

import java.util.HashMap

interface DatabaseHelperApi {

    fun fetch(path: String? = null, query: Query? = null): LiveData<AppResult<DataSnapshot>>
    fun fetchForChild(path: String? = null, query: Query? = null): LiveData<AppResult<DataSnapshot>>
    suspend fun get(query: Query): AppResult<DataSnapshot>
    suspend fun get(path: String): AppResult<DataSnapshot>
    suspend fun post(path: String, value: Any): AppResult<Unit>
    suspend fun push(path: String, value: Any): AppResult<String>
    suspend fun updateChildren(path: String, updates: HashMap<String, Any>): AppResult<Unit>
    suspend fun updateChild(path: String, value: Any): AppResult<Unit>
    suspend fun delete(path: String): AppResult<Unit>
}
