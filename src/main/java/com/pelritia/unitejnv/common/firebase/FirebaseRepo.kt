/*
 * Holds a cached value that get returns, beside an API that the supplied function builds on first
 * use of api.
 */
package com.pelritia.unitejnv.common.firebase

open class FirebaseRepo<T>(private val apiFetcher: () -> FirebaseApi<T>) {
    var cached : T? = null
    val api : FirebaseApi<T> by lazy { apiFetcher.invoke() }
    fun get() : T?{
        return cached
    }
}
