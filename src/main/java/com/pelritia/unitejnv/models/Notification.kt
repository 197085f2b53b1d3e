/*
 * Models a notification about a piece of content, stored in Firestore under short field names such
 * as cI, ls and ts.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.pelritia.unitejnv.enums.ContentIdType
import com.pelritia.unitejnv.enums.NotificationType

data class Notification(
    @field:Exclude @get:Exclude @set:Exclude var notificationId : String = "",
    @get:PropertyName("cI") @set:PropertyName("cI") var contentId : String = "",
    @get:PropertyName("cIT") @set:PropertyName("cIT") var contentIdType : ContentIdType? = null,
    @get:PropertyName("ls") @set:PropertyName("ls") var likes : MutableList<String> = mutableListOf<String>(),
    @get:PropertyName("cs") @set:PropertyName("cs") var comments : MutableList<Comment> = mutableListOf<Comment>(),
    @get:PropertyName("nT") @set:PropertyName("nT") var notificationType : NotificationType = NotificationType.LIKE,
    @get:PropertyName("ts") @set:PropertyName("ts") var timestamp : Long = 0L
) {
}
