/*
 * Binds a list of chat rooms to RecyclerView rows. Each row shows the other user's name and
 * picture, the last message and its time, and either a delivery tick or an unread marker. Text and
 * markers are set at once from each ChatRoomData. The user's name and image come from UserRepo in
 * a main-thread coroutine that may finish after binding has returned. Tapping a row clears its
 * unread styling and opens ChatActivity with the room and user ids.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.activities.ChatActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.enums.Seen
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.models.ChatRoomData
import com.pelritia.unitejnv.repos.ChatRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.scanForActivity
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toChatRoomMessageDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChatRoomAdapter(private val context: AppCompatActivity, private val chatRoomsData: List<ChatRoomData>):
    RecyclerView.Adapter<ChatRoomAdapter.CustomViewHolder>() {
    class CustomViewHolder(val view: View): RecyclerView.ViewHolder(view)

    /**
     * Created on the first bind, from the repository's shared instance.
     */
    private val userRepo by lazy { UserRepo.getInstance() }
    private val chatRepo by lazy { ChatRepo.getInstance() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // The row is inflated with attachToRoot false because RecyclerView attaches it to the
        // parent itself.
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return CustomViewHolder(layoutInflater.inflate(R.layout.chat_list_item, parent, false));
    }

    override fun getItemCount(): Int {
        return chatRoomsData.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val chatRoomData = chatRoomsData[position]

        // Rows are never reused. Several changes below are applied in only one direction, such as
        // showing the new-message icon or turning the time green. Without this line, those changes
        // and late coroutine writes could appear in another room's row.
        holder.setIsRecyclable(false)

        // If no activity is found, the row keeps its inflated state, with no text, markers or
        // click handler.
        val activity = scanForActivity(holder.view.context);
        if (activity != null) {
            val userNameTextView = holder.view.findViewById<TextView>(R.id.chat_room_user_name)
            val lastMsgTextView = holder.view.findViewById<TextView>(R.id.chat_room_last_message)
            val lastMsgTimeTextView = holder.view.findViewById<TextView>(R.id.chat_room_last_msg_time)
            val sentIconImageView = holder.view.findViewById<ImageView>(R.id.chat_room_image_view)
            val newMessageIcon = holder.view.findViewById<ImageView>(R.id.chat_room_new_icon)
            val userImageView = holder.view.findViewById<SimpleDraweeView>(R.id.chat_room_user_image)

            if (chatRoomData.chatMessage.fromUserId== ContextStore.userId)  {
                // Last message was sent by me
                sentIconImageView.visibility = View.VISIBLE

                // For any other seen value, the tick stays visible with whatever image the layout
                // already holds.
                if (chatRoomData.chatMessage.seen == Seen.DELIVERED) {
                    sentIconImageView.setImageResource(R.drawable.double_tick)
                }
                else if (chatRoomData.chatMessage.seen == Seen.SEEN) {
                    sentIconImageView.setImageResource(R.drawable.double_tick_blue)

                }
            }
            else {

                sentIconImageView.visibility = View.GONE

                // Last message was received by me
                if (chatRoomData.chatMessage.seen == Seen.SEND || chatRoomData.chatMessage.seen == Seen.DELIVERED) {
                    newMessageIcon.visibility = View.VISIBLE
                    lastMsgTimeTextView.setTextColor(activity.resources.getColor(R.color.green))
                }
            }



            // The coroutine runs on the main dispatcher, so it can write to the views. It is not
            // tied to the activity's lifecycle. A null user leaves the name and image unchanged.
            GlobalScope.launch(Dispatchers.Main) {
                val user = userRepo.getUser(chatRoomData.chatRoom.userId)

                if (user != null) {
                    userNameTextView.text = user.name

                    user.profileImage?.let { userImageView.setFromLocalOrUrl(it, 100, 100) }
                }
            }

            lastMsgTextView.text = chatRoomData.chatMessage.message
            lastMsgTimeTextView.text = chatRoomData.chatMessage.timestamp.toChatRoomMessageDate()

            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Only the views change here. The message's seen value is untouched, so a
                    // later bind of the same data would show it as unread again.
                    newMessageIcon.visibility = View.GONE
                    lastMsgTimeTextView.setTextColor(activity.resources.getColor(R.color.darkGrey))

                    RouterHelper.launchActivity(activity, ChatActivity::class.java) {
                        // These extra keys must match the ones ChatActivity reads.
                        it.putExtra("chatRoomId", chatRoomData.chatRoom.chatRoomId)
                        it.putExtra("userId", chatRoomData.chatRoom.userId)
                    }
                }
            })
        }
    }
}
