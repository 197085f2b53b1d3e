/*
 * Holds one record of state, JNV and start and end year as strings that default to empty.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName

/**
 * Defaults on every field give Firestore a no-arg constructor, and PropertyName stores each
 * property under a short key.
 */
data class UserJNVs(
    @get:PropertyName("s") @set:PropertyName("s") var state: String = "",
    @get:PropertyName("j") @set:PropertyName("j") var jnv: String = "",
    @get:PropertyName("sY") @set:PropertyName("sY") var startYear: String = "",
    @get:PropertyName("eY") @set:PropertyName("eY") var endYear: String = ""
)
