/*
 * Lists the signed-in user's chat rooms, each with its latest message, newest first. onCreate
 * attaches an adapter to the shared chatRoomsData list, then observes a one-message query for each
 * room. Each observer callback either adds a room, replaces a listed room's message through
 * updateChatRooms, or lowers the expected total. Every add or update ends in sortChatRooms, which
 * reorders the list in place and refreshes the adapter. Lifecycle callbacks separately write the
 * user's last-seen value on IO coroutines.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.ChatRoomAdapter
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.models.ChatRoomData
import com.pelritia.unitejnv.repos.ChatRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChatRoomsActivity : AppCompatActivity(){
    private val userRepo: UserRepo by lazy {
        UserRepo.getInstance()
    }

    private val chatRepo: ChatRepo by lazy {
        ChatRepo.getInstance()
    }

    /**
     * Counts rooms offered for adding; it is incremented before the cap check, so it can end up
     * larger than chatRoomSize.
     */
    internal var count = 0
    /**
     * The adapter holds this same list, so it is only changed in place, and rows change on screen
     * only after notifyDataSetChanged in sortChatRooms.
     */
    internal val chatRoomsData: MutableList<ChatRoomData> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_chat_rooms)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = "Chats"

        val recyclerView = findViewById<RecyclerView>(R.id.chat_room_recycler_view)
        val chatRoomAdapter = ChatRoomAdapter(this, chatRoomsData)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@ChatRoomsActivity)
            adapter = chatRoomAdapter
        }

        // With no user the list stays empty. chatRoomSize is one local captured by every room's
        // observer, so a decrement for one room lowers the cap the other rooms see.
        userRepo.get()?.let {user ->
            // Rooms without any message are dropped from the expected total
            var chatRoomSize = user.chatRooms.size
            for (chatRoom in user.chatRooms){
                // Ordering by key and keeping the last entry leaves only the room's newest message
                // under chats/<room id>.
                val query = FirebaseDatabase.getInstance().getReference("chats")
                    .child(chatRoom.chatRoomId)
                    .orderByKey()
                    .limitToLast(1)

                // Observing with this activity as owner delivers results on the main thread, so
                // the list is never changed from two threads at once. A later result for a room
                // already in the list takes the update branch.
                chatRepo.getLastChatMessage(query).observe(this, Observer { messages ->
                    when{
                        messages.isNullOrEmpty() -> {
                            chatRoomSize--
                        }else -> {
                            val lastChatMessage = messages[0]
                            // A room already listed takes its newer message in place.
                            if (chatRoomsData.any { it.chatRoom.chatRoomId == chatRoom.chatRoomId }) {
                                updateChatRooms(chatRoomAdapter, chatRoom.chatRoomId, lastChatMessage, chatRoomSize)
                                return@Observer
                            }
                            count++
                            if (count <= chatRoomSize) {
                                val chatRoomData = ChatRoomData()
                                chatRoomData.chatRoom = chatRoom
                                chatRoomData.chatMessage = lastChatMessage
                                chatRoomsData.add(chatRoomData)
                                sortChatRooms(chatRoomAdapter, chatRoomSize)
                            }
                        }
                    }
                })
            }
        }


    }

    /**
     * Entries are matched by room.
     */
    private fun updateChatRooms(chatRoomAdapter: ChatRoomAdapter, chatRoomId: String, chatMessage: ChatMessage, chatRoomSize: Int){
        for (chatRoomData in chatRoomsData){
            if (chatRoomData.chatRoom.chatRoomId == chatRoomId){
                chatRoomData.chatMessage = chatMessage
            }
        }
        sortChatRooms(chatRoomAdapter, chatRoomSize)
    }

    // Insertion sort, newest message first
    internal fun sortChatRooms(chatRoomAdapter: ChatRoomAdapter, chatRoomSize: Int){
        // Sorting and refreshing are skipped once count has passed chatRoomSize, and while no room
        // is expected.
        if (chatRoomSize >= count){
            if (chatRoomSize > 0) {
                for (i in 1 until chatRoomsData.size) {
                    val next: ChatRoomData = chatRoomsData[i]
                    var j = i - 1
                    // The strict < keeps rooms with equal timestamps in their current order.
                    // Example: timestamps [5, 9] end as [9, 5].
                    while (j >= 0 && chatRoomsData[j].chatMessage.timestamp < next.chatMessage.timestamp) {
                        chatRoomsData[j + 1] = chatRoomsData[j]
                        j--
                    }
                    chatRoomsData[j + 1] = next
                }
                // The whole list is refreshed because the sort can move any row.
                chatRoomAdapter.notifyDataSetChanged()
            }
        }
    }


    override fun onStop() {
        super.onStop()
        // The time is read here on the main thread, when the callback runs, and only the write
        // happens on the IO coroutine.
        Calendar.getInstance().let {
            GlobalScope.launch(Dispatchers.IO){
                userRepo.updateUserLastSeen(it.timeInMillis)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        GlobalScope.launch(Dispatchers.IO){
            // Writes 0 while this screen is open, from its start and after each pause; pause,
            // stop and destroy write the current time.
            userRepo.updateUserLastSeen(0)
        }
    }

    override fun onPause() {
        super.onPause()
        Calendar.getInstance().let {
            GlobalScope.launch(Dispatchers.IO){
                userRepo.updateUserLastSeen(it.timeInMillis)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Calendar.getInstance().let {
            GlobalScope.launch(Dispatchers.IO){
                userRepo.updateUserLastSeen(it.timeInMillis)
            }
        }
    }

}
