/*
 * Maps a JNV name and count to the short Firestore fields jN and jC.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName

data class JNV(
    @get:PropertyName("jN") @set: PropertyName ("jN") var jnvName: String = "",
    @get:PropertyName("jC") @set: PropertyName ("jC") var jnvCount: Int = 0
)
