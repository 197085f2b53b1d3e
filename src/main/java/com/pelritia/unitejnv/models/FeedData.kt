/*
 * Pairs a Feed with an optional DocumentSnapshot, defaulting to null and Feed().
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.DocumentSnapshot

data class FeedData(
    var documentSnapshot: DocumentSnapshot? = null,
    var feed: Feed = Feed()
)
