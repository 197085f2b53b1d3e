/*
 * Pairs an optional Firestore snapshot, null by default, with a User.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.DocumentSnapshot

data class UserData(var documentSnapshot: DocumentSnapshot? = null, var user: User = User())
