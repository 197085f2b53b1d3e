/*
 * Firestore chat-room record stored under short keys.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.PropertyName
import java.util.UUID

data class ChatRoom(
    @get:PropertyName("cRI") @set:PropertyName("cRI") var chatRoomId: String = "",
    @get:PropertyName("uI") @set:PropertyName("uI") var userId: String = ""
) {
    /**
     * Any empty chatRoomId, including the default one, is replaced by a random UUID.
     */
    init {
        if (chatRoomId == "")
            chatRoomId = UUID.randomUUID().toString()
    }
}
