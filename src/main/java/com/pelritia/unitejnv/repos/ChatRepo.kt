/*
 * Wraps ChatApi for chat messages. It reads queries as LiveData, pushes new messages and updates a
 * message's Seen value. Each call passes straight to the api that FirebaseRepo receives through
 * the lambda.
 */
package com.pelritia.unitejnv.repos

import androidx.lifecycle.LiveData
import com.google.firebase.database.Query
import com.pelritia.unitejnv.apis.ChatApi
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirebaseRepo
import com.pelritia.unitejnv.enums.Seen
import com.pelritia.unitejnv.models.ChatMessage

class ChatRepo : FirebaseRepo<ChatMessage>({ChatApi.getInstance()}) {

    fun getChatMessagesFromDatabase(query: Query): LiveData<ChatMessage?> = api.getChildFromDatabase(query)

    fun getLastChatMessage(query: Query): LiveData<List<ChatMessage>?> = api.getQueryFromDatabase(query)

    suspend fun pushChatMessageToDatabase(path: String, chatMessage: ChatMessage): String? {
        val result = api.pushToDatabase(path, chatMessage)
        // Returns just the value held by the push result, which may be null.
        return result.value
    }

    suspend fun updateChatMessage(path: String, value: Seen) {
        api.updateChildToDatabase(path, value)
    }


    // The Singleton companion supplies the shared instance, and path() names the "chats" root.
    companion object : Singleton<ChatRepo>(::ChatRepo) {
        fun path() = "chats"
    }
}
