/*
 * Wraps the FAQ entries held in a Firestore "faq" array field.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName

data class FAQs(
    @get:PropertyName("faq")
    @set:PropertyName("faq")
    var FAQs: MutableList<FAQ> = mutableListOf()
)
