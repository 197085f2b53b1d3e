/*
 * Firestore comment stored under the keys uI, t and ts; the defaults allow no-argument
 * construction.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName

data class Comment(
    @get:PropertyName("uI") @set:PropertyName("uI") var userId: String = "",
    @get:PropertyName("t") @set:PropertyName("t") var text: String = "",
    @get:PropertyName("ts") @set:PropertyName("ts") var timestamp: Long = 0
)
