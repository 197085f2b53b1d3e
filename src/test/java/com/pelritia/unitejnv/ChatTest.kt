/*
 * Tests chats under Robolectric with several stored accounts, switching the signed-in account by
 * calling main again instead of logging out. Chats are opened the way users open them, from a
 * profile's chat button. The ChatActivity controllers kept in chats let a test pause, stop or
 * resume a chat, as leaving it and coming back would. What the app stored is read back from the
 * server through stored and messages, while rows and texts check what the screens show. The last
 * test feeds pushes straight into the messaging service and opens the notifications it posts.
 */
package com.pelritia.unitejnv

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.pelritia.unitejnv.activities.ChatActivity
import com.pelritia.unitejnv.activities.FeedActivity
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.DatabaseHelper
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.common.firebase.FirebaseMsgService
import com.pelritia.unitejnv.enums.ProfileVisibility
import com.pelritia.unitejnv.enums.Seen
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.ChatRepo
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.UserRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController

/** Blocking, the messaging settings, chat rooms, the chat and its pushes. */
class ChatTest : AppTest() {

    private fun signUp(uid: String, name: String) = await {
        // Stores a complete user in Kerala, so every account skips sign-up and all of them share a
        // school.
        UserRepo.getInstance().pushUserDetails(User(uid, name, state = "Kerala", jnv = "JNV Kottayam", passingYear = "2015",
            profileImage = FeedImage(uid = "p-$uid", imageUrl = "https://example.com/$uid.png")))
    }

    private fun main(uid: String): Activity {
        // Signs in first so that launchApp settles past sign-up for a stored user; calling it
        // again switches accounts without a log-out.
        signIn(uid)
        return launchApp()
    }

    /**
     * Reads the user back from the server, not from the app's in-memory copy.
     */
    private fun stored(uid: String) = await { UserRepo.getInstance().getUser(uid) }!!

    /**
     * The room's messages in the order the snapshot lists them, each given its key as id.
     */
    private fun messages(room: String) =
        await { DatabaseHelper.get("chats/$room") }.value!!.children.map { it.getValue(ChatMessage::class.java)!!.apply { id = it.key!! } }

    private fun message(): String {
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.messageHeader).text.toString()
        // The dialog is closed through its positive button, as a user would close it.
        dialog.findViewById<View>(R.id.confirmationPositiveButton).performClick()
        return text
    }

    /** Opens to's profile, runs meanwhile once it shows, and taps its chat button; returns the screen reached. */
    private fun chat(to: String, meanwhile: () -> Unit = {}): Activity {
        val profile = start(Intent(app, ProfileActivity::class.java).putExtra("userId", to))
        // A non-empty name shows that the profile has loaded before meanwhile runs or the button
        // is tapped.
        waitUntil { profile.findViewById<TextView>(R.id.profile_user_name).text.isNotEmpty() }
        meanwhile()
        profile.findViewById<View>(R.id.fab).performClick()
        // Waits for the app's processing flag to clear before looking for a started screen.
        waitUntil { !ContextStore.processing }
        idle()
        // No started screen means the chat was refused, and the profile is returned so the test
        // can check why.
        val next = shadowOf(app).nextStartedActivity ?: return profile
        // The chat screen is built here instead of by follow, so that its controller can be kept.
        return Robolectric.buildActivity(ChatActivity::class.java, next).setup().also { chats[it.get()] = it }.get()
    }

    /** The chat screens opened, to take them off screen as the user leaves them. */
    private val chats = mutableMapOf<Activity, ActivityController<ChatActivity>>()

    private fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.chat_field).setText(text)
        chat.findViewById<View>(R.id.send_button).performClick()
        // idle lets the send reach the server and the list update before the test reads them.
        idle()
    }

    private fun rows(screen: Activity, list: Int, count: Int): RecyclerView {
        val rows = screen.findViewById<RecyclerView>(list)
        // Waits until exactly count rows are laid out.
        waitUntil { rows.childCount == count }
        idle()
        return rows
    }

    private fun settings(screen: Activity): PreferenceFragmentCompat {
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        idle()
        // Throws a ClassCastException when screen is not the main screen or the settings tab
        // didn't open in its container.
        return (screen as MainActivity).supportFragmentManager.findFragmentById(R.id.main_container) as PreferenceFragmentCompat
    }

    /**
     * Clicks the row at position item in the latest AlertDialog's list.
     */
    private fun chooseFromLatestDialog(item: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        idle()
    }

    @Test
    fun roomsStartedFromProfilesAreListedNewestFirst() {
        signUp("u1", "Asha")
        signUp("u2", "Bala")
        signUp("u3", "Chitra")
        val main = main("u1")
        val first = chat("u2")
        assertEquals(ChatActivity::class.java, first.javaClass)
        val room = first.intent.getStringExtra("chatRoomId")!!
        // The other account's room list is written later, so the test waits for it; both lists
        // then point to the same room, each naming the other user.
        waitUntil { stored("u2").chatRooms.isNotEmpty() }
        assertEquals(listOf("u2"), stored("u1").chatRooms.map { it.userId })
        assertEquals(listOf(room to "u1"), stored("u2").chatRooms.map { it.chatRoomId to it.userId })
        send(first, "Hello Bala")
        // Pausing and stopping the chat is how leaving it looks to the app.
        chats[first]!!.pause().stop()

        // The app was not started again: the list reads the rooms of the signed-in user kept in memory.
        shadowOf(main).clickMenuItem(R.id.main_menu_chats)
        val single = follow(main)
        // The list screen opened from the menu shows the room with the other user's name and the
        // last message.
        assertTrue(texts(rows(single, R.id.chat_room_recycler_view, 1)).containsAll(listOf("Bala", "Hello Bala")))

        send(chat("u3"), "Hi Chitra")
        // A room's user without a profile picture is listed too.
        val chitra = stored("u3").apply { profileImage = null }
        await { UserRepo.getInstance().pushUserDetails(chitra) }
        shadowOf(main).clickMenuItem(R.id.main_menu_chats)
        val list = follow(main)
        val names = { texts(rows(list, R.id.chat_room_recycler_view, 2)).filter { it in listOf("Asha", "Bala", "Chitra") } }
        // Rooms are ordered by their newest message, so the later room comes first.
        waitUntil { names() == listOf("Chitra", "Bala") }

        // A newer message from the other side in the first room must move it back to the top and
        // show the new-message icon on its row.
        await { ChatRepo.getInstance().pushChatMessageToDatabase("chats/$room", ChatMessage(fromUserId = "u2", toUserId = "u1", timestamp = System.currentTimeMillis(), message = "Later")) }
        waitUntil { names() == listOf("Bala", "Chitra") }
        assertTrue(texts(rows(list, R.id.chat_room_recycler_view, 2)).contains("Later"))
        assertEquals(View.VISIBLE, rows(list, R.id.chat_room_recycler_view, 2).getChildAt(0).findViewById<View>(R.id.chat_room_new_icon).visibility)
    }

    @Test
    fun sentMessagesAreReadAndMarkedSeen() {
        signUp("u1", "Asha")
        signUp("u2", "Bala")
        main("u1")
        val mine = chat("u2")
        val room = mine.intent.getStringExtra("chatRoomId")!!
        send(mine, "Hi")
        send(mine, "How are you")
        val sent = rows(mine, R.id.chat_recycler_view, 2)
        // Rows follow the send order, and the date header shows on the first row only. Both
        // messages stay SEND while the other account hasn't opened the chat.
        assertEquals(listOf("Hi", "How are you"), (0..1).map { sent.getChildAt(it).findViewById<TextView>(R.id.message_text_view).text.toString() })
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { sent.getChildAt(it).findViewById<View>(R.id.date_text).visibility })
        assertEquals(listOf(Seen.SEND, Seen.SEND), messages(room).map { it.seen })

        main("u2")
        val theirs = chat("u1")
        // The other account gets the same room, not a new one, and opening it marks every message
        // SEEN.
        assertEquals(room, theirs.intent.getStringExtra("chatRoomId"))
        assertTrue(texts(rows(theirs, R.id.chat_recycler_view, 2)).containsAll(listOf("Hi", "How are you")))
        waitUntil { messages(room).all { it.seen == Seen.SEEN } }
    }

    @Test
    fun olderMessagesLoadWhenScrolledToTheTop() {
        signUp("u1", "Asha")
        signUp("u2", "Bala")
        main("u1")
        val room = chat("u2").intent.getStringExtra("chatRoomId")!!
        // 25 messages from the other side, with timestamps of 1 to 25 seconds; the chat loads 20
        // of them first.
        for (i in 1..25) await { ChatRepo.getInstance().pushChatMessageToDatabase("chats/$room", ChatMessage(fromUserId = "u2", toUserId = "u1", timestamp = i * 1000L, message = "m$i")) }
        val list = chat("u2").findViewById<RecyclerView>(R.id.chat_recycler_view)
        waitUntil { list.adapter!!.itemCount == 20 }
        // A finger drags the list down until its top shows.
        val at = { y: Int, action: Int -> MotionEvent.obtain(0, 0, action, 100f, y.toFloat(), 0) }
        // Moving the finger downward from y 100 in 20-pixel steps scrolls the list toward its top,
        // which loads the 5 older messages.
        list.dispatchTouchEvent(at(100, MotionEvent.ACTION_DOWN))
        for (y in 120..100000 step 20) list.dispatchTouchEvent(at(y, MotionEvent.ACTION_MOVE))
        list.dispatchTouchEvent(at(100000, MotionEvent.ACTION_UP))
        waitUntil { list.adapter!!.itemCount == 25 }
        list.scrollToPosition(0)
        idle()
        // After the load, the oldest message, m1, is first in the list.
        assertEquals("m1", texts(list).first())
    }

    @Test
    fun blockingRefusesMessagesBothWaysUntilUnblocked() {
        signUp("u1", "Asha")
        signUp("u2", "Bala")
        val main = main("u1")
        val mine = chat("u2")
        val room = mine.intent.getStringExtra("chatRoomId")!!
        mine.findViewById<View>(R.id.user_action_button).performClick()
        // Item 0 of the user action dialog blocks the user; the room stays in the blocker's list.
        chooseFromLatestDialog(0)
        waitUntil { stored("u1").blockedUsers == listOf("u2") }
        assertEquals(listOf(room), stored("u1").chatRooms.map { it.chatRoomId })
        send(mine, "Hi")
        assertEquals("Please unblock the user!", message())

        settings(main).findPreference<Preference>("blocked_user_list")!!.performClick()
        val list = follow(main)
        assertTrue(texts(rows(list, R.id.recycler_view, 1)).contains("Bala"))

        main("u2")
        // The blocked account can't reply either, and nothing was stored in the room.
        send(chat("u1"), "Hello?")
        assertEquals("You cannot reply to this conversion!", message())
        assertTrue(messages(room).isEmpty())

        main("u1")
        chat("u2").findViewById<View>(R.id.user_action_button).performClick()
        // For a blocked user the first item now reads Unblock User, and choosing it empties
        // blockedUsers.
        assertEquals("Unblock User", (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.getItem(0).toString())
        chooseFromLatestDialog(0)
        waitUntil { stored("u1").blockedUsers.isEmpty() }
    }

    @Test
    fun aChatWithAnUnknownUserOpensButSendsNothing() {
        signUp("u1", "Asha")
        main("u1")
        // A chat opened straight for a uid with no user, in a room with no messages.
        val chat = start(Intent(app, ChatActivity::class.java).putExtra("chatRoomId", "room-1").putExtra("userId", "gone"))
        send(chat, "Hello?")
        // The text stays in the field, and nothing is written to the room.
        assertEquals("Hello?", chat.findViewById<EditText>(R.id.chat_field).text.toString())
        assertTrue(messages("room-1").isEmpty())
    }

    @Test
    fun visibilityAndMessagingSettingsAreSavedAndHonoured() {
        signUp("u1", "Asha")
        signUp("u2", "Bala")
        val settings = settings(main("u1"))
        settings.findPreference<Preference>("profile_visibility")!!.performClick()
        idle()
        // Item 2 of the visibility dialog is JNV; it must be saved on the server, in the in-memory
        // user and in the setting's summary.
        chooseFromLatestDialog(2)
        waitUntil { stored("u1").profileVisibility == ProfileVisibility.JNV }
        assertEquals(ProfileVisibility.JNV, UserRepo.getInstance().get()!!.profileVisibility)
        assertEquals("JNV", settings.findPreference<Preference>("profile_visibility")!!.summary)
        // Tapping the switch turns anyoneCanMessageMe off.
        settings.findPreference<Preference>("anyone_can_message_me")!!.performClick()
        waitUntil { !stored("u1").anyoneCanMessageMe }

        main("u2")
        val profile = chat("u1")
        assertEquals(ProfileActivity::class.java, profile.javaClass)
        // The other account's chat button is refused on the profile, and neither account gets a
        // room.
        assertEquals("Chat option is disable by the user!", message())
        assertTrue(stored("u1").chatRooms.isEmpty() && stored("u2").chatRooms.isEmpty())
    }

    @Test
    fun chatWithAnAccountRemovedMeanwhileClosesItsProgress() {
        signUp("u1", "Asha")
        signUp("u2", "Bala")
        main("u1")
        // The profile loads, then the user document is deleted before the chat button is tapped.
        val profile = chat("u2") { await { FirestoreHelper.delete("users", "u2") } }
        assertEquals(ProfileActivity::class.java, profile.javaClass)
        // The refusal must close the progress dialog and create no room.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(stored("u1").chatRooms.isEmpty())
    }

    @Test
    fun pushesMarkTheMessageAndOpenTheChatOrThePost() {
        signUp("u1", "Asha")
        signUp("u2", "Bala")
        main("u1")
        val open = chat("u2")
        val room = open.intent.getStringExtra("chatRoomId")!!
        // A message from the other side and a post by the same account, whose ids the pushes below
        // carry.
        val id = await { ChatRepo.getInstance().pushChatMessageToDatabase("chats/$room", ChatMessage(fromUserId = "u2", toUserId = "u1", timestamp = 1, message = "Hi")) }!!
        val feedId = await { FeedRepo.getInstance().pushFeedToFirestore(FeedRepo.feedPath(), FeedData(feed = Feed(userId = "u2", text = "news"))) }!!
        val chatPush = mapOf("notification_type" to "message", "title" to "Bala", "body" to "Hi", "chat_message_id" to id,
            "chat_room_id" to room, "from_user_id" to "u2", "uid" to "u1")
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val service = Robolectric.buildService(FirebaseMsgService::class.java).create().get()
        // Each push is handed straight to onMessageReceived of a service built by Robolectric.
        val push = { data: Map<String, String> -> service.onMessageReceived(RemoteMessage.Builder("u1").setData(data).build()); idle() }

        // With the chat open, the message is marked SEEN and no notification is posted.
        push(chatPush)
        waitUntil { messages(room)[0].seen == Seen.SEEN }
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        // With the chat paused, the same push marks the message DELIVERED, posts a notification
        // and records a lastSeen time for the user.
        chats[open]!!.pause()
        push(chatPush)
        waitUntil { messages(room)[0].seen == Seen.DELIVERED }
        waitUntil { stored("u1").lastSeen != 0L }
        // Back on the chat, it counts as open and the user as online again.
        chats[open]!!.resume()
        waitUntil { stored("u1").lastSeen == 0L }
        push(chatPush)
        waitUntil { messages(room)[0].seen == Seen.SEEN }
        // A push with content_id points to a post instead of a chat.
        push(mapOf("title" to "Bala", "body" to "liked your post", "content_id" to feedId, "content_id_type" to "TEXT"))
        // Each posted notification's intent is started; one opens the chat for the room and one
        // opens the post with its feed_id.
        val opened = shadowOf(notifications).allNotifications.map { start(shadowOf(it.contentIntent).savedIntent) }.associateBy { it.javaClass.simpleName }
        assertEquals(setOf("ChatActivity", "FeedActivity"), opened.keys)
        assertEquals(room, opened["ChatActivity"]!!.intent.getStringExtra("chatRoomId"))
        assertEquals(feedId, opened["FeedActivity"]!!.intent.getStringExtra("feed_id"))
    }
}
