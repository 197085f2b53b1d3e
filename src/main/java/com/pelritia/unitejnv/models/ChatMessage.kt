/*
 * Chat message stored in Firebase Realtime Database under short keys. id is excluded from storage
 * on the field, getter and setter, so it is filled in separately. The defaults give Firebase the
 * no-argument constructor it needs.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName
import com.pelritia.unitejnv.enums.Seen

data class ChatMessage(
    @field:Exclude @get:Exclude @set:Exclude var id: String = "",
    @get:PropertyName("fUI") @set:PropertyName("fUI") var fromUserId: String = "",
    @get:PropertyName("tUI") @set:PropertyName("tUI") var toUserId: String = "",
    @get:PropertyName("ts") @set:PropertyName("ts") var timestamp: Long = 0,
    @get:PropertyName("m") @set:PropertyName("m") var message: String = "",
    @get:PropertyName("s") @set:PropertyName("s") var seen: Seen = Seen.SEND
)
