/*
 * Connects chat screens to ChatRepo, which is created on first use. Reading returns LiveData fed
 * by the given Firebase query. Writing runs in viewModelScope, so a push still waiting when the
 * ViewModel is cleared is cancelled.
 */
package com.pelritia.unitejnv.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.database.Query
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.repos.ChatRepo

import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {

    private val chatRepo by lazy {
        ChatRepo.getInstance()
    }

    fun listenForChatMessages(query: Query): LiveData<ChatMessage?> {
        return chatRepo.getChatMessagesFromDatabase(query)
    }

    fun pushChatMessage(path: String, chatMessage: ChatMessage) {

        viewModelScope.launch {
            //store chatmessage to firebase db
            val id = chatRepo.pushChatMessageToDatabase(path, chatMessage)

            // A null or empty id means the push did not return a key, so the message keeps its old
            // id. The id is set after pushChatMessage has already returned.
            if (!id.isNullOrEmpty()) {
                //Upload success
                chatMessage.id = id
            }
        }
    }

}
