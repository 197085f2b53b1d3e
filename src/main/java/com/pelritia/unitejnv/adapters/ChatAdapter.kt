/*
 * Shows a chat room's messages in two layouts. Messages whose fromUserId differs from the current
 * auth id are type 1 and use left_chat_item, and the rest are type 0 and use right_chat_item.
 * Binding reads the type again and casts the holder to match, giving the right holder the full
 * list and position and the left holder the room id.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.view_holders.LeftChatViewHolder
import com.pelritia.unitejnv.view_holders.RightChatViewHolder

class ChatAdapter(
    private val context: AppCompatActivity,
    private val chatMessages: List<ChatMessage>,
    private val chatRoomId: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // For example, a message whose fromUserId equals authId() is type 0, so it is drawn on the
        // right.
        return if (chatMessages[position].fromUserId != FirebaseAuth().authId()) 1
        else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return if (viewType == 0) {
            val view = inflater.inflate(R.layout.right_chat_item, parent, false)
            RightChatViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.left_chat_item, parent, false)
            LeftChatViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return chatMessages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chatMessage = chatMessages[position]
        // Each bound holder is flagged not recyclable, so RecyclerView keeps it out of the reuse
        // pool while flagged.
        holder.setIsRecyclable(false)
        when (getItemViewType(position)) {
            0 -> {
                val rightHolder = holder as RightChatViewHolder
                rightHolder.bind(chatMessage, chatMessages, position)
            }
            1 -> {
                val leftHolder = holder as LeftChatViewHolder
                leftHolder.bind(chatMessage, chatRoomId)
            }
        }
    }
}
