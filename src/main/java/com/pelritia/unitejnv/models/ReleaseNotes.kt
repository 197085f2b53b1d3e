/*
 * Holds the ReleaseNote list that Firestore maps under the short key rNs.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName

data class ReleaseNotes(
    @get:PropertyName("rNs")
    @set:PropertyName("rNs")
    var releaseNotes: MutableList<ReleaseNote> = mutableListOf()
)
