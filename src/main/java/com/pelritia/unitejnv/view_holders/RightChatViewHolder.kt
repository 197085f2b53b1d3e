/*
 * Binds an outgoing chat message into a row with its text, time and a tick icon for the DELIVERED
 * or SEEN state. It shows a date header when the message is first in the list or when its day key
 * differs from that of the message before it. Drawables come from the activity's resources, so
 * nothing is bound when no activity is found from the view's context.
 */
package com.pelritia.unitejnv.view_holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.enums.Seen
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.utils.scanForActivity
import com.pelritia.unitejnv.utils.toChatHeaderDate
import com.pelritia.unitejnv.utils.toChatMessageDate
import com.pelritia.unitejnv.utils.toCheckChatHeaderDate

class RightChatViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    /**
     * position must be chatMessage's index in chatMessages, because the header check reads the
     * entry at position - 1.
     */
    fun bind(chatMessage: ChatMessage, chatMessages: List<ChatMessage>, position: Int) {

        val activity = scanForActivity(view.context)

        if(activity != null) {
            val messageText = view.findViewById<TextView>(R.id.message_text_view)
            val messageTimeText = view.findViewById<TextView>(R.id.message_time_text_view)
            val dateView = view.findViewById<TextView>(R.id.date_text)
            val doneImageView = view.findViewById<ImageView>(R.id.done_image_view)

            messageText.text = chatMessage.message
            messageTimeText.text = chatMessage.timestamp.toChatMessageDate()

            // Any other seen state leaves the tick image as it already was.
            if(chatMessage.seen == Seen.DELIVERED){
                doneImageView.setImageDrawable(activity.resources.getDrawable(R.drawable.double_tick_white))
            } else if(chatMessage.seen == Seen.SEEN) {
                doneImageView.setImageDrawable(activity.resources.getDrawable(R.drawable.double_tick_blue))
            }


            // Show a date header when the day differs from the previous message
            if(position > 0) {
                val previousTimestamp = chatMessages[position - 1].timestamp

                val checkDate = chatMessage.timestamp.toCheckChatHeaderDate()
                val checkPreviousDate = previousTimestamp.toCheckChatHeaderDate()

                // Equal keys leave dateView's visibility and text untouched; differing keys show
                // the header with the current message's date.
                if(checkDate != checkPreviousDate) {
                    dateView.visibility = View.VISIBLE
                    dateView.text = chatMessage.timestamp.toChatHeaderDate()
                }

            } else {
                // The message at position 0 always gets a header, since there is no earlier
                // message to compare with.
                dateView.visibility = View.VISIBLE
                dateView.text = chatMessage.timestamp.toChatHeaderDate()
            }
        }
    }
}
