/*
 * Runs Firestore queries for UserData through the shared UserDataApi instance, with one repo
 * instance from the companion and the collection name "users".
 */
package com.pelritia.unitejnv.repos

import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.apis.UserDataApi
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirestoreRepo
import com.pelritia.unitejnv.models.UserData

class UserDataRepo: FirestoreRepo<UserData>({ UserDataApi.getInstance() }) {
    companion object : Singleton<UserDataRepo>({ UserDataRepo() }) {

        fun collectionPath(): String = "users"
    }

    // Null means the query failed, kept apart from an empty list of users.
    suspend fun getUsers(query: Query): List<UserData>? {

        val result = api.getQueryFromFirestore(query, false)

        if(result.isSuccess) {
            return result.value
        } else return null

    }
}
