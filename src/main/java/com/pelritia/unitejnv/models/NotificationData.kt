/*
 * Pairs a Firestore document snapshot, which may be null, with a Notification.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.DocumentSnapshot

data class NotificationData(
    var documentSnapshot : DocumentSnapshot? = null,
    var notification : Notification = Notification()
){
}
