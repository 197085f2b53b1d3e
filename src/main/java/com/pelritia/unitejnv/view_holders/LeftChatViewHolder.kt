/*
 * Binds an incoming chat message into a row by filling its text and time views. It then starts an
 * IO-dispatched coroutine that writes the SEEN state through ChatRepo when the message is not
 * already SEEN.
 */
package com.pelritia.unitejnv.view_holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.enums.Seen
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.repos.ChatRepo
import com.pelritia.unitejnv.utils.toChatMessageDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LeftChatViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    /**
     * Created on first access from bind and reused for every later bind of this holder.
     */
    private val chatRepo by lazy { ChatRepo.getInstance() }

    fun bind(chatMessage: ChatMessage, chatRoomId: String) {

        val messageText = view.findViewById<TextView>(R.id.message_text_view)
        val messageTimeText = view.findViewById<TextView>(R.id.message_time_text_view)

        messageText.text = chatMessage.message
        messageTimeText.text = chatMessage.timestamp.toChatMessageDate()

        // Mark the received message as seen
        GlobalScope.launch(Dispatchers.IO) {
            if(chatMessage.seen != Seen.SEEN) {
                // The path joins room id and message id; room "r1" and message "m7" give
                // "chats/r1/m7/s".
                chatRepo.updateChatMessage("chats/$chatRoomId/${chatMessage.id}/s", Seen.SEEN)
            }
        }
    }
}
