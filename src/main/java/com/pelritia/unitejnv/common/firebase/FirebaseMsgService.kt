/*
 * Turns incoming push messages for a signed-in user into system notifications. onMessageReceived
 * drops the message when FirebaseAuth reports no login. It then routes on the notification_type
 * data field: "message" takes the chat path, and any other value takes the general path. The chat
 * path writes a status to chats/<room>/<message>/s through ChatRepo on a background coroutine, and
 * then either stops or posts a notification. Both paths open LoadingActivity with route extras
 * through a parent back stack. On Android O and later, both create their channel before posting.
 */
package com.pelritia.unitejnv.common.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.activities.LoadingActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.enums.Seen
import com.pelritia.unitejnv.helpers.SharedPreferenceHelper
import com.pelritia.unitejnv.repos.ChatRepo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FirebaseMsgService : FirebaseMessagingService() {
    /**
     * Assigned in onCreate, so it can only be read after the service has been created.
     */
    private lateinit var broadcaster: LocalBroadcastManager
    /**
     * Created on first access, which happens inside the first status-update coroutine.
     */
    private val chatRepo : ChatRepo by lazy { ChatRepo.getInstance() }

    override fun onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onNewToken(token: String) {}

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val mAuth = FirebaseAuth()
        // A message that arrives while nobody is signed in produces no notification and no status
        // write.
        if(!mAuth.isLoggedIn()) return

        val data = remoteMessage.data
        // Only the exact value "message" selects the chat path; a missing notification_type falls
        // through to the general notification.
        if (data["notification_type"] == "message") {
            sendNotificationForChat(remoteMessage)
        } else {
            sendNotification(remoteMessage)
        }
    }

    private fun sendNotificationForChat(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val title = data["title"]
        val message = data["body"]

        // If either title or body is missing, the message is ignored entirely, including the
        // status update.
        if (title != null && message != null) {
            val chatMessageId = data["chat_message_id"]
            val chatRoomId = data["chat_room_id"]
            val senderId = data["from_user_id"]
            val image = data["image_url"]
            val receiverId = data["uid"]

            val userPref = SharedPreferenceHelper(this)
            val currentUserId: String = userPref.getString("current_user_id") ?: ""

            // The chat with the sender is open, so the message is marked SEEN and no notification
            // is shown.
            if(currentUserId == senderId) {
                // The SEEN write runs on an IO coroutine in GlobalScope, so it is not tied to the
                // service's lifetime, and its AppResult is never inspected.
                GlobalScope.launch (Dispatchers.IO){
                    chatRepo.updateChatMessage(
                        path = "chats/$chatRoomId/$chatMessageId/s",
                        value = Seen.SEEN)
                }
                // Returning here skips both the DELIVERED update and the notification.
                return
            }

            // Tapping the notification starts LoadingActivity with route "chat" plus the sender
            // and room ids as extras.
            val intent = Intent(this, LoadingActivity::class.java).apply {
                putExtra("route", "chat")
                putExtra("userId", senderId)
                putExtra("chatRoomId", chatRoomId)
            }
            val pendingIntent = TaskStackBuilder.create(this).run {
                addNextIntentWithParentStack(intent)
                // Request code 1 with FLAG_UPDATE_CURRENT makes every chat notification share one
                // PendingIntent, and each new message replaces its extras. The general path uses
                // code 2, so the two paths do not overwrite each other.
                getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            // updating message status to delivered
            GlobalScope.launch (Dispatchers.IO){
                // This write is fire-and-forget, and the notification below is built whether or
                // not it succeeds.
                chatRepo.updateChatMessage(
                    path = "chats/$chatRoomId/$chatMessageId/s",
                    value = Seen.DELIVERED)
            }

            val hasImg = image != null && image.isNotEmpty() && (image.contains("http") || image.contains("www"))
            val filePath = "${ContextStore.STORAGE_PATH}$receiverId/$chatMessageId"

            // On Android O and later the channel's sound applies instead of the builder's, so this
            // mainly affects older versions.
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notification = NotificationCompat.Builder(
                this,
                "chat_notification"
            ).apply {
                setSmallIcon(R.drawable.logo)
                setContentTitle(title)
                setContentText(message)
                setContentIntent(pendingIntent)
                setAutoCancel(true)
                setSound(soundUri)
            }

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android O. Re-creating an existing channel id on each
            // message keeps the user's settings for that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "chat_notification",
                    "Chat Notification",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = "This notification channel is use to show chat message notification to the user"
                manager.createNotificationChannel(channel)
            }

            val compatManager = NotificationManagerCompat.from(this)
            // The id is the current time in milliseconds truncated to Int, so each notification
            // normally gets its own id and does not replace an earlier one.
            compatManager.notify(System.currentTimeMillis().toInt(), notification.build())
        }
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val title = data["title"]
        val message = data["body"]

        if (title != null && message != null) {
            // Either value may be null; it is passed on as an extra unchanged.
            val contentId = data["content_id"]
            val contentType = data["content_id_type"]

            val intent = Intent(this, LoadingActivity::class.java).apply {
                putExtra("route", "feed")
                putExtra("feed_id", contentId)
                putExtra("feed_type", contentType)
            }
            val pendingIntent = TaskStackBuilder.create(this).run {
                addNextIntentWithParentStack(intent)
                // All general notifications share this request code 2 PendingIntent, and each new
                // message replaces its feed extras.
                getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notification = NotificationCompat.Builder(
                this,
                "general_notification"
            ).apply {
                setSmallIcon(R.drawable.logo)
                setContentTitle(title)
                setContentText(message)
                setContentIntent(pendingIntent)
                setAutoCancel(true)
                setSound(soundUri)
            }

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "general_notification",
                    "General Notification",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = "This notification channel is use to show general notification to the user"
                manager.createNotificationChannel(channel)
            }

            val compatManager = NotificationManagerCompat.from(this)
            compatManager.notify(System.currentTimeMillis().toInt(), notification.build())
        }
    }
}
