/*
 * Pairs a chat room with one message; the default room gets a random id.
 */
package com.pelritia.unitejnv.models

data class ChatRoomData(
    var chatRoom: ChatRoom = ChatRoom(),
    var chatMessage: ChatMessage = ChatMessage()
)
