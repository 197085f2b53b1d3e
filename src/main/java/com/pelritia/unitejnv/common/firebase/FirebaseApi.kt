/*
 * Declares a typed layer over database access for one element type T. The two convert methods turn
 * a DataSnapshot into an AppResult holding T or a list of T. Live reads return LiveData with
 * nullable values, and suspending calls return AppResult. push and post take a T value, while the
 * two update methods take Any or a map.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.pelritia.unitejnv.common.AppResult

import java.util.HashMap

interface FirebaseApi<T> {

    fun convertDatabaseSnapshot(snapShot: DataSnapshot): AppResult<T>
    fun convertQuerySnapshot(snapShot: DataSnapshot): AppResult<List<T>>
    fun getFromDatabase(path: String): LiveData<T?>
    suspend fun getFromDatabaseCache(path: String): AppResult<T>
    fun getQueryFromDatabase(query: Query): LiveData<List<T>?>
    suspend fun getQueryFromDatabaseCache(query: Query): AppResult<List<T>>
    fun getChildFromDatabase(query: Query): LiveData<T?>
    suspend fun pushToDatabase(path: String, value: T): AppResult<String>
    suspend fun postToDatabase(path: String, value: T): AppResult<Unit>
    suspend fun updateChildrenToDatabase(path: String, updates: HashMap<String, Any>): AppResult<Unit>
    suspend fun updateChildToDatabase(path: String, value: Any): AppResult<Unit>
    suspend fun deleteFromDatabase(path: String): AppResult<Unit>
}
