/*
 * Renders one like or comment notification into a row and makes the row open the content it refers
 * to. bind clears the row first. For a non-empty likes or comments list it starts a main-thread
 * coroutine that looks up the user of the last entry and fills the image, HTML text and time. A
 * null or empty list shows a deleted message with the logo and sets no click listener.
 * boundNotification is shared between bind and those coroutines, so a lookup that ends after a
 * rebind leaves the row alone.
 */
package com.pelritia.unitejnv.view_holders

import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.enums.ContentIdType
import com.pelritia.unitejnv.enums.NotificationType
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.models.Notification
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.activities.FeedActivity
import com.pelritia.unitejnv.activities.FeedVideoActivity
import com.pelritia.unitejnv.utils.scanForActivity
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toCommentDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    /**
     * Created on first access and used only inside the lookup coroutines.
     */
    val userRepo by lazy { UserRepo.getInstance() }

    /**
     * The notification last bound, so a user lookup that ends after the holder shows another one
     * is dropped.
     */
    private var boundNotification: Notification? = null

    fun bind(notification: Notification) {

        // When this gives null the whole bind is skipped, leaving the previous text, image and
        // listener on the row.
        val activity = scanForActivity(view.context)

        if(activity != null) {

            val notificationTextView: TextView = view.findViewById(R.id.notification_item_text)
            val notificationTimeView: TextView = view.findViewById(R.id.notification_item_time)
            val notificationDraweeView: SimpleDraweeView = view.findViewById(R.id.notification_item_image)

            // The row is cleared first, so nothing of the notification bound before stays on it,
            // its click listener included.
            boundNotification = notification
            notificationTextView.text = ""
            notificationTimeView.text = ""
            notificationDraweeView.setImageURI(null as String?)
            view.setOnClickListener(null)

            // Any type other than LIKE takes the comment branch.
            if(notification.notificationType == NotificationType.LIKE) {

                val notificationLikes = notification.likes

                if(notificationLikes != null && notificationLikes.isNotEmpty()) {

                    GlobalScope.launch(Dispatchers.Main) {
                        // The last element of the list is the user id passed to getUser, so it
                        // picks the name and image shown.
                        val lastLike = notificationLikes[notificationLikes.size - 1]
                        val likesCount = notificationLikes.size

                        val recentUser = userRepo.getUser(lastLike)

                        // When no user is returned, or the holder now shows another notification,
                        // none of the three views is updated from this coroutine.
                        if(recentUser != null && boundNotification == notification) {
                            recentUser.profileImage?.let { notificationDraweeView.setFromLocalOrUrl(it, 100, 100) }

                            // With 3 likes the text reads "<b>Name</b> and <b>2 others</b> like
                            // your post"; with 1 like the count part is dropped.
                            val text = if(likesCount > 1) {
                                "<b>${recentUser.name}</b> and <b>${likesCount - 1} others</b> like your post"
                            } else {
                                "<b>${recentUser.name}</b> like your post"
                            }

                            // Html.fromHtml turns the b tags into bold spans before the text
                            // reaches the view.
                            notificationTextView.text = Html.fromHtml(text)
                            notificationTimeView.text = notification.timestamp.toCommentDate()
                        }
                    }

                } else {
                    notificationTextView.text = "This notification has been deleted"
                    notificationTimeView.text = notification.timestamp.toCommentDate()
                    notificationDraweeView.setActualImageResource(R.drawable.logo)
                    // Returning here skips setting a click listener, so after the clearing above a
                    // deleted notification cannot be tapped.
                    return
                }

            } else {

                val notificationComments = notification.comments

                if(notificationComments != null && notificationComments.isNotEmpty()) {

                    GlobalScope.launch(Dispatchers.Main) {
                        // Unlike likes, each comment carries its own userId and text, and the text
                        // of the last one is quoted in the row.
                        val lastComment = notificationComments[notificationComments.size - 1]
                        val commentsCount = notificationComments.size

                        val recentUser = userRepo.getUser(lastComment.userId)

                        if(recentUser != null && boundNotification == notification) {
                            recentUser.profileImage?.let { notificationDraweeView.setFromLocalOrUrl(it, 100, 100) }

                            // With 4 comments whose last text is "hi" this reads "<b>Name</b> and
                            // <b>3 others</b> comment on your post : "hi"".
                            val text = if(commentsCount > 1) {
                                "<b>${recentUser.name}</b> and <b>${commentsCount - 1} others</b> comment on your post : \"${lastComment.text}\""
                            } else {
                                "<b>${recentUser.name}</b> comment on your post : \"${lastComment.text}\""
                            }

                            notificationTextView.text = Html.fromHtml(text)
                            notificationTimeView.text = notification.timestamp.toCommentDate()
                        }
                    }

                } else {
                    notificationTextView.text = "This notification has been deleted"
                    notificationTimeView.text = notification.timestamp.toCommentDate()
                    notificationDraweeView.setActualImageResource(R.drawable.logo)
                    // Same early return as the like branch, so no listener is set.
                    return
                }

            }

            // Set at once, before the lookup coroutine finishes, so the row can be tapped while
            // its text is still empty.
            view.setOnClickListener {

                // Carries the content id and the enum's toString value as feed_type to the opened
                // screen.
                val bundle = hashMapOf<String, String>(
                    "feed_id" to notification.contentId,
                    "feed_type" to notification.contentIdType.toString()
                )


                // VIDEO content opens FeedVideoActivity; every other content type opens
                // FeedActivity.
                if(notification.contentIdType == ContentIdType.VIDEO) {
                    RouterHelper.launchActivity(activity, FeedVideoActivity::class.java, data = bundle)
                } else {
                    RouterHelper.launchActivity(activity, FeedActivity::class.java, data = bundle)
                }
            }
        }
    }
}
