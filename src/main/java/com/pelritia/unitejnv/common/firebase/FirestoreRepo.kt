/*
 * Holds an API built lazily by apiFetcher on first access, plus an in-memory cached value.
 */
package com.pelritia.unitejnv.common.firebase

open class FirestoreRepo<T>(private val apiFetcher: () -> FirestoreApi<T>) {
    val api by lazy { apiFetcher() }
    var cached : T? = null
    fun get() : T? {
        return cached
    }
}
