/*
 * Shows a one-to-one chat between the signed-in user, taken from userRepo.get(), and the user
 * named by the "userId" extra, in the room named by "chatRoomId". onCreate loads the other user in
 * a main-thread coroutine to fill the custom action bar and wire the block menu. It then binds a
 * RecyclerView to a Firebase Realtime Database query for the newest 20 messages under
 * chats/<room>, observed through ChatViewModel. Reaching the top calls loadMoreChatMessages, which
 * pages backwards from lastKey and inserts at the front of the list; both listeners share
 * chatMessages, lastKey and position. Lifecycle callbacks write lastSeen and the current_user_id
 * preference.
 */
package com.pelritia.unitejnv.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.AbsListView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.FirebaseDatabase
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.ChatAdapter
import com.pelritia.unitejnv.common.TimeConverter
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.helpers.SharedPreferenceHelper
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.LOG
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toChatHeaderDate
import com.pelritia.unitejnv.view_models.ChatViewModel
import com.pelritia.unitejnv.view_models.UserViewModel
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    /**
     * Set only inside onCreate's signed-in branch, so it stays null when no user is signed in, and
     * the later ?. calls then do nothing.
     */
    private var chatViewModel: ChatViewModel?= null
      private val userRepo : UserRepo by lazy { UserRepo.getInstance() }
    private var chatAdapter:ChatAdapter? = null
    private var recyclerView:RecyclerView? = null
    var user: User?=null
    /**
     * Backs chatAdapter directly. The live listener appends newer messages at the end, and page
     * loads insert older ones at the front; both skip a message the list already contains.
     */
    private val chatMessages: MutableList<ChatMessage> = mutableListOf()
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Key of the first message delivered by the latest query, which is the oldest one in that
     * page. It is the endAt bound for the next older page and stays empty until a message arrives.
     */
    private var lastKey = ""
    /**
     * Insertion index for the page being loaded. loadMoreChatMessages resets it to 0, and each
     * inserted message raises it by one, so the page keeps its order above the existing messages.
     */
    private var position = 0


    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_chat)

        val chatRoomId = intent.getStringExtra("chatRoomId") ?: ""
        val userId = intent.getStringExtra("userId") ?: ""

        setSupportActionBar(findViewById(R.id.chat_toolbar))
        supportActionBar?.setDisplayShowCustomEnabled(true)
        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mCustomView = mInflater.inflate(R.layout.chat_custom_bar, null)
        supportActionBar?.customView = mCustomView

        val userImage = findViewById<SimpleDraweeView>(R.id.custom_chat_user_image)
        val userName = findViewById<TextView>(R.id.custom_chat_user_name)
        val userStatus = findViewById<TextView>(R.id.custom_chat_user_status)
        val button = findViewById<ImageView>(R.id.user_action_button)

        val userViewModel = ViewModelProviders.of(this)[UserViewModel::class.java]

        // Everything below runs only when a signed-in user is available; otherwise the screen gets
        // no list, listeners or send action.
        userRepo.get()?.let { mUser ->

            GlobalScope.launch(Dispatchers.Main) {
                // An unknown user leaves the bar empty and the chat closed to sending.
                user = userRepo.getUser(userId) ?: return@launch
                user?.profileImage?.let { userImage.setFromLocalOrUrl(it, 100, 100) }
                userName.text = user?.name


                // A lastSeen of 0 is read as online, the same value onResume writes.
                if (user?.lastSeen == 0L) {
                    userStatus.text = "online"
                } else {
                    val timeAgo = TimeConverter()
                    userStatus.text = timeAgo.getTimeAgo(user?.lastSeen!!)
                }


                // If the other user has blocked the current user, the action button gets no
                // listener, so the block menu never opens.
                if (user!!.blockedUsers.contains(mUser.userId)) {
                    return@launch
                } else {
                    button.setOnClickListener {

                        if(user == null)return@setOnClickListener

                        // The menu has a single item, and its label reflects whether userId is
                        // currently in the signed-in user's blocked list.
                        val options = arrayOf<CharSequence>(if(mUser.blockedUsers.contains(userId)) "Unblock User" else "Block User")

                        val builder = AlertDialog.Builder(this@ChatActivity)
                        builder.setTitle("Select Options")
                        builder.setItems(options) { _, which ->
                            when (which) {
                                // Index 0 is the only item. It toggles userId in
                                // mUser.blockedUsers and saves the whole user through
                                // updateBlockedUsers. The send checks read the same list, so the
                                // change applies to sending at once.
                                0 -> {
                                    if(mUser.blockedUsers.contains(userId)){
                                        mUser.blockedUsers.remove(userId)
                                        userViewModel.updateBlockedUsers(this@ChatActivity, mUser)
                                    }else {
                                        mUser.blockedUsers.add(userId)
                                        userViewModel.updateBlockedUsers(this@ChatActivity, mUser)
                                    }
                                }
                            }
                        }

                        builder.show()


                    }
                }

            }

            recyclerView = findViewById(R.id.chat_recycler_view)
            chatAdapter = ChatAdapter(this@ChatActivity,chatMessages, chatRoomId)
            linearLayoutManager = LinearLayoutManager(this@ChatActivity)
            recyclerView?.layoutManager = linearLayoutManager
            recyclerView?.adapter = chatAdapter



            recyclerView?.addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }

                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
                ) {
                    super.onScrollStateChanged(recyclerView, newState)


                        // Each time scrolling comes to rest, an indefinite Snackbar is built and
                        // shown with the date of the first visible message.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                            /*show the date of the first visible message at the top*/
                            val layoutManager = linearLayoutManager ?: return
                            val firstVisiblePosition: Int =
                                 layoutManager.findFirstVisibleItemPosition()

                            val snackbar = Snackbar
                                .make(findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE)

                            val tv = TypedValue()
                            var actionBarHeight = 0
                            // Resolves the theme's action bar height to pixels for the top margin,
                            // so the date sits just under the bar. It stays 0 if the attribute
                            // does not resolve.
                            if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                                actionBarHeight = TypedValue.complexToDimensionPixelSize(
                                    tv.data,
                                    resources.displayMetrics)
                            }

                            val snackView: Snackbar.SnackbarLayout = snackbar.view as Snackbar.SnackbarLayout
                            val textView = mInflater.inflate(R.layout.single_text_layout, null)

                            val chatDate = textView.findViewById<TextView>(R.id.date_text)
                            chatDate.text = chatMessages[firstVisiblePosition].timestamp.toChatHeaderDate()

                            // Replaces the Snackbar's own content with the inflated date layout,
                            // and the padding is cleared below.
                            snackView.removeAllViews()
                            snackView.addView(textView, 0)

                            val params = snackView.layoutParams as FrameLayout.LayoutParams
                            params.gravity = Gravity.TOP or Gravity.CENTER
                            params.setMargins(0, actionBarHeight, 0, 0)
                            snackView.layoutParams = params
                            snackView.setPadding(0, 0, 0, 0)
                            snackbar.show()


                    }
                }
            })


            /*listen for messages*/
            var mFirstTime = true
            // Ordered by push key, limitToLast(20) yields the newest 20 in ascending order. For
            // keys k1..k50 that is k31..k50, and the first one delivered, k31, becomes lastKey.
            val query = FirebaseDatabase.getInstance().getReference("chats").child(chatRoomId).orderByKey().limitToLast(20)
            chatViewModel = ViewModelProviders.of(this)[ChatViewModel::class.java]

            chatViewModel?.listenForChatMessages(query)?.observe(this, Observer{message ->
                if(message != null){
                    // A message already in the list is ignored, so re-deliveries cause no
                    // duplicate and no scroll.
                    if(chatMessages.contains(message)){
                        return@Observer
                    }

                    if(mFirstTime){
                        mFirstTime = false
                        lastKey = message.id
                        LOG("lastKey: $lastKey")
                    }
                    chatMessages.add(message)
                    chatAdapter?.notifyDataSetChanged()
                    // Keeps the newest message in view after every arrival.
                    recyclerView?.scrollToPosition(chatMessages.size - 1)
                }
            })


            val chatField = findViewById<EditText>(R.id.chat_field)

            /*sending messages*/
            val sendButton = findViewById<SimpleDraweeView>(R.id.send_button)
             sendButton.setOnClickListener {

                 // A missing userId extra becomes "", and sending is refused in that case, as it is
                 // until the other user has loaded, and for an empty message.
                 if(userId == "" || user == null || chatField.text.isEmpty()){
                     return@setOnClickListener
                 }else if (mUser.blockedUsers.contains(userId)) {
                     showConfirmation(this@ChatActivity, "Please unblock the user!")
                     return@setOnClickListener
                 }else if (user!!.blockedUsers.contains(mUser.userId)) {
                     showConfirmation(this@ChatActivity, "You cannot reply to this conversion!")
                     return@setOnClickListener
                 }


                 val message = chatField.text.toString()

                 // The field is cleared before the push, so the text survives only in the local
                 // message variable.
                 chatField.setText("")

                 val chat = ChatMessage()
                 chat.message =  message
                 // The sender id comes from the auth wrapper, and the timestamp is the device
                 // clock in milliseconds.
                 chat.fromUserId = FirebaseAuth().authId()
                 chat.toUserId = userId
                 val mCalendar = Calendar.getInstance()
                 chat.timestamp = mCalendar.timeInMillis


                 // Writes under chats/<room>, the same path the message listener above reads from.
                 chatViewModel?.pushChatMessage("chats/$chatRoomId", chat )



            }

            /*load older messages when the user scrolls to the top*/
            var isScrolling  = false
            recyclerView?.addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // dy <= 0 with no room left to scroll up means the list is at its top.
                    // isScrolling stays true after the first touch drag, so from then on every
                    // scroll event at the top starts a page load.
                    if (isScrolling && dy <= 0 && !recyclerView.canScrollVertically(-1)) {
                        loadMoreChatMessages(chatRoomId)
                    }

                }

                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
                ) {
                    super.onScrollStateChanged(recyclerView, newState)

                    // AbsListView's touch-scroll constant and RecyclerView's dragging state share
                    // the value 1, so this matches a finger drag.
                    if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        isScrolling = true
                    }

                }
            })

        }


    }


    /**
     * Requests 21 keys ending at lastKey, inclusive, because lastKey itself is already shown. With
     * k31..k50 loaded and lastKey k31, the query returns k11..k31. k11 becomes the new lastKey,
     * k11..k30 are inserted at indexes 0..19, and k31 is skipped. Each call registers another
     * observer on a new query.
     */
    private fun loadMoreChatMessages(chatRoomId: String){
        var mFirstTime = true
        position = 0
        val query = FirebaseDatabase.getInstance().getReference("chats").child(chatRoomId).orderByKey().endAt(lastKey).limitToLast(21)
        chatViewModel?.listenForChatMessages(query)?.observe(this, Observer{message ->
            if(message != null){
                if(chatMessages.contains(message)){
                    return@Observer
                }

                if(mFirstTime){
                    mFirstTime = false
                    lastKey = message.id
                    LOG("lastKey2: $lastKey")
                }

                if(!chatMessages.contains(message))
                {
                    chatMessages.add(position++, message)
                }
                chatAdapter?.notifyDataSetChanged()
                // After the inserts, position is the index of the message that was previously
                // first, so the view stays where the user was rather than jumping to the new top.
                linearLayoutManager?.scrollToPositionWithOffset(position, 0)
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // current_user_id is stored while this chat is open, from its start and after each pause.
        // onPause, onStop and onDestroy all remove it.
        SharedPreferenceHelper(this@ChatActivity).putString("current_user_id", intent.getStringExtra("userId") ?: "")
        GlobalScope.launch(Dispatchers.IO) {
            // A lastSeen of 0 means online. The chat's status line reads it the same way.
            userRepo.updateUserLastSeen(0L)
        }
    }

    override fun onPause() {
        super.onPause()

        // The time is read before the coroutine starts, so the stored lastSeen is the moment of
        // pausing, not the moment the IO work runs.
        val mCalendar = Calendar.getInstance()
        GlobalScope.launch(Dispatchers.IO) {
            userRepo.updateUserLastSeen(mCalendar.timeInMillis)
        }

        SharedPreferenceHelper(this@ChatActivity).deleteValue("current_user_id")
    }


    /**
     * Repeats onPause's writes, so lastSeen is refreshed again at stop time and the preference is
     * removed even if it was set again in between.
     */
    override fun onStop() {
        super.onStop()

        val mCalendar = Calendar.getInstance()
        GlobalScope.launch(Dispatchers.IO) {
            userRepo.updateUserLastSeen(mCalendar.timeInMillis)
        }

        SharedPreferenceHelper(this@ChatActivity).deleteValue("current_user_id")
    }



    /**
     * Same writes again at destroy, giving a final lastSeen timestamp for this screen.
     */
    override fun onDestroy() {
        super.onDestroy()

        val mCalendar = Calendar.getInstance()
        GlobalScope.launch(Dispatchers.IO) {
            userRepo.updateUserLastSeen(mCalendar.timeInMillis)
        }

        SharedPreferenceHelper(this@ChatActivity).deleteValue("current_user_id")
    }



}
