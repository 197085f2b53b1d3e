/*
 * Maps a state's name, count and JNV list to Firestore under short keys.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * Exclude on field, getter and setter keeps isExpand out of both writes and reads.
 */
data class State(
    @field:Exclude
    @get:Exclude
    @set:Exclude
    var isExpand: Boolean = false,

    @get:PropertyName("sN")
    @set:PropertyName("sN")
    var stateName: String = "",

    @get:PropertyName("sC")
    @set:PropertyName("sC")
    var stateCount: Int = 0,

    @get:PropertyName("j")
    @set:PropertyName("j")
    var jnvs: MutableList<JNV> = mutableListOf()
)
