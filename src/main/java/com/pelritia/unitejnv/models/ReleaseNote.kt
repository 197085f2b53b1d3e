/*
 * Firestore-mapped release entry whose three properties are stored under short document keys.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName

/**
 * Defaults on every property give Firestore its no-argument constructor; missing keys stay empty
 * or 0L.
 */
data class ReleaseNote(
    @get:PropertyName("aV")
    @set:PropertyName("aV")
    var appVersion: String = "",

    @get:PropertyName("t")
    @set:PropertyName("t")
    var text: List<String> = mutableListOf(),

    @get:PropertyName("ts")
    @set:PropertyName("ts")
    var timestamp: Long = 0L
)
