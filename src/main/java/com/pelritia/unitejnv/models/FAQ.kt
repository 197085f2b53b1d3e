/*
 * Maps one question-and-answer entry to the Firestore fields "q" and "a"; the expand flag is
 * excluded, so it is never stored.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

data class FAQ(
    @get:Exclude
    @set:Exclude
    var isExpand: Boolean = false,

    @get:PropertyName("q")
    @set:PropertyName("q")
    var question: String = "",

    @get:PropertyName("a")
    @set:PropertyName("a")
    var answer: String = ""
) {
}
