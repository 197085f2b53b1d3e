/*
 * Holds a user total and a list of states, stored under short Firestore keys.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName
import java.util.ArrayList

/**
 * The defaults give Firestore a no-argument constructor.
 */
data class UserCount(
    @get: PropertyName("tU")   @set: PropertyName("tU") var totalUser: Int = 0,
    @get: PropertyName("s")   @set: PropertyName("s") var states: MutableList<State> = ArrayList()
)
