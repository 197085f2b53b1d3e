/*
 * Binds one text post to a recycled list row: it clears and then reloads the author's details,
 * shows the like and comment counts, and sets every click handler again on each bind so they act
 * on the post now shown. The like button changes the Feed's own like list and the row at once,
 * then writes the list and the post author's like notification in a coroutine on the main thread.
 * Taps on the row or the comment button open FeedActivity with the post's id and type, and a tap
 * on the author's logo opens ProfileActivity. The action button opens one of three option menus,
 * chosen by the report and isUserFeed flags. Each option asks for confirmation, shows a progress
 * dialog, runs its repo calls in order and then reports the outcome.
 */
package com.pelritia.unitejnv.view_holders

import android.app.ProgressDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.activities.FeedActivity
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.helpers.askForVerification
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.NotificationRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.safeDismiss
import com.pelritia.unitejnv.utils.scanForActivity
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toFeedDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * View Holder for text feeds
 */
class FeedTextViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    /**
     * Lazy, so each repo singleton is fetched only the first time this holder uses it, and then
     * kept for the holder's life.
     */
    private val userRepo by lazy { UserRepo.getInstance() }
    private val feedRepo by lazy { FeedRepo.getInstance() }
    private val notificationRepo by lazy { NotificationRepo.getInstance() }
    /**
     * The post last bound, so an author lookup that ends after the holder shows another post is
     * dropped.
     */
    private var boundFeed: Feed? = null

    /**
     * Set report to get the moderator menu (revert, delete, or delete and disable help
     * permission). Set isUserFeed for the owner's delete menu. Any other post showing the action
     * button gets the report menu. Every listener set here captures this feed, so the latest bind
     * decides what a tap does.
     */
    fun bind(feed: Feed, report: Boolean, isUserFeed: Boolean) {
        // When no Activity can be found from the view's context, the method returns without
        // touching the row, so it keeps whatever it showed before.
        val activityContext = scanForActivity(view.context)
        if (activityContext != null) {
            val descTextView = view.findViewById<TextView>(R.id.feed_description)
            val userNameTextView = view.findViewById<TextView>(R.id.feed_user_name)
            val jnvTextView = view.findViewById<TextView>(R.id.feed_post_jnv)
            val stateTextView = view.findViewById<TextView>(R.id.feed_post_state)
            val dateTextView = view.findViewById<TextView>(R.id.feed_post_date)
            val userLogoDraweeView =
                    view.findViewById<SimpleDraweeView>(R.id.feed_user_logo)

            val feedLikeCount = view.findViewById<TextView>(R.id.feed_like_count)
            val feedLikeButton = view.findViewById<ImageView>(R.id.feed_like_button)

            val feedCommentCount = view.findViewById<TextView>(R.id.feed_comment_count)
            val feedCommentButton = view.findViewById<ImageView>(R.id.feed_comment_button)
            val feedActionButton = view.findViewById<ImageView>(R.id.feed_action_button)

            // The action menu is reachable only for HELP posts or the user's own posts. Since the
            // button is hidden otherwise, the moderator menu also needs one of these two
            // conditions, whatever report says.
            if (feed.category == Category.HELP || isUserFeed) {
                feedActionButton.visibility = View.VISIBLE
            } else {
                feedActionButton.visibility = View.GONE
            }

            //load the author's details
            boundFeed = feed
            // A recycled row still holds the previous post's author, so the fields are blanked
            // before the lookup runs. If the lookup fails, the row stays empty rather than showing
            // another author.
            userNameTextView.text = ""
            jnvTextView.text = ""
            stateTextView.text = ""
            // The cast to String picks the String overload of setImageURI, and null clears the old
            // logo.
            userLogoDraweeView.setImageURI(null as String?)
            // Dispatchers.Main lets the text views be set from inside the coroutine. GlobalScope
            // is not cancelled when the row is recycled, which is why the result is checked
            // against boundFeed.
            GlobalScope.launch(Dispatchers.Main) {
                // When getUser returns null, the author's name, jnv, state and logo stay empty. A
                // result that comes after the holder was bound to another post is dropped.
                userRepo.getUser(feed.userId)?.takeIf { boundFeed == feed }?.let { user ->
                    userNameTextView.text = user.name
                    jnvTextView.text = user.jnv
                    stateTextView.text = user.state

                    user.profileImage?.let {
                        // A 100 by 100 size is passed for the small round author logo.
                        userLogoDraweeView.setFromLocalOrUrl(feedImage = it, width = 100, height = 100)
                    }
                }
            }

            // Counts are list sizes: a post with 3 like ids and 0 comments shows "3" and "0".
            feedLikeCount.text = feed.likes.size.toString()
            feedCommentCount.text = feed.comments.size.toString()

            //set date
            dateTextView.text = feed.timestamp?.toFeedDate()
            //set desc
            descTextView.text = feed.text

            //like button
            val userId = FirebaseAuth().authId()
            //set the like status
            if(feed.likes.contains(userId)) {
                // A pink icon means the current auth id is already in feed.likes. The click
                // handler below makes the same check to choose between unlike and like.
                feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)
            } else {
                feedLikeButton.setImageResource(R.drawable.feed_like_icon)
            }

            //like button click handler
            feedLikeButton.setOnClickListener {
                //update UI
                if(feed.likes.contains(userId)) {
                    // The Feed passed in is changed in place, so any holder of that object sees
                    // the new list. For example, 4 likes including this user become 3, shown right
                    // away before the database write.
                    feed.likes.remove(userId)
                    feedLikeCount.text = feed.likes.size.toString()
                    feedLikeButton.setImageResource(R.drawable.feed_like_icon)
                    //update database

                    GlobalScope.launch(Dispatchers.Main) {
                        // The like notification lives under the post author's path (feed.userId),
                        // not the liker's. remove = true takes this user's like out of it.
                        feedRepo.updateLikeCount(collectionPath = FeedRepo.feedPath(),
                                documentPath = feed.feedId, likes = feed.likes)
                        //update like notification
                        notificationRepo.updateLikeNotification(
                                collectionPath = NotificationRepo.userNotificationPath(
                                    userId = feed.userId
                                ),
                                feedId = feed.feedId,
                                contentIdType = "${feed.feedType}",
                                remove = true
                        )

                    }

                } else {
                    // Adding this user turns, for example, 3 likes into 4. The count and pink icon
                    // update at once, before the write in the coroutine below.
                    feed.likes.add(userId)
                    feedLikeCount.text = feed.likes.size.toString()
                    feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)
                    //update database

                    GlobalScope.launch(Dispatchers.Main) {
                        // The whole current like list is written, not a single change. A quick
                        // second tap writes the list as it stands after that tap.
                        feedRepo.updateLikeCount(documentPath = feed.feedId,
                                likes = feed.likes, collectionPath = FeedRepo.feedPath())
                        //update like notification

                        notificationRepo.updateLikeNotification(
                                collectionPath = NotificationRepo.userNotificationPath(
                                    userId = feed.userId
                                ),
                                feedId = feed.feedId,
                                contentIdType = "${feed.feedType}",
                                remove = false
                        )

                    }

                }

            }

            //launch the details page on click on the comment button
            feedCommentButton.setOnClickListener {
                // FeedActivity gets the post's id and its type as a string. The row tap below
                // sends the same two extras, so both entry points open the same details page.
                val extraData = hashMapOf<String, String>()
                extraData["feed_id"] = feed.feedId
                extraData["feed_type"] = "${feed.feedType}"
                RouterHelper.launchActivity(activityContext, FeedActivity::class.java, data = extraData)

            }

            //launch the details page on click on the view as whole
            view.setOnClickListener {
                val extraData = hashMapOf<String, String>()
                extraData["feed_id"] = feed.feedId
                extraData["feed_type"] = "${feed.feedType}"
                RouterHelper.launchActivity(activityContext, FeedActivity::class.java, data = extraData)
            }

            // Opens the author's profile from their logo. The block below adds the extras to the
            // launch intent.
            userLogoDraweeView.setOnClickListener {
                RouterHelper.launchActivity(activityContext, ProfileActivity::class.java) {
                    // When the author is the signed-in user, only isCurrentUser is sent. For
                    // anyone else, only their userId is sent.
                    if (feed.userId == ContextStore.userId) {
                        it.putExtra("isCurrentUser", true)
                    } else {
                        it.putExtra("userId", feed.userId)
                    }
                }
            }

            //menu item click handler
            feedActionButton.setOnClickListener{

                //reported feed moderation
                if (report) {
                    // The order of these labels must match the when branches below: index 0
                    // reverts, 1 deletes, and 2 deletes and removes help permission.
                    val selectItems = arrayOf<CharSequence>("Revert post", "Delete post",
                            "Delete and disable user permission")
                    val builder = AlertDialog.Builder(activityContext)
                    builder.setTitle("Select Options")
                    builder.setItems(selectItems) { _, index ->
                        when(index) {
                            0 -> {
                                //revert post

                                //show a prompt
                                askForVerification(activityContext, "Are you sure, you want to " +
                                        "revert this post?") {
                                    // The progress dialog appears only after the user confirms,
                                    // and the coroutine below dismisses it once the repo call
                                    // returns.
                                    val dialog = ProgressDialog.show(activityContext, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {
                                        // Passing null as the report is what reverts the post. The
                                        // success message follows without any result being
                                        // checked.
                                        feedRepo.updateFeedReport(collectionPath = FeedRepo.feedPath(),
                                                documentPath = feed.feedId,
                                                report = null
                                        )
                                        dialog.safeDismiss()
                                        showConfirmation(activityContext, "Successfully revert")
                                    }
                                }


                            }
                            1 -> {
                                //delete post

                                //show a prompt
                                askForVerification(activityContext, "Are you sure, you want to " +
                                        "delete the post?") {
                                    val dialog = ProgressDialog.show(activityContext, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {

                                        // The post's notifications are removed first, and nothing
                                        // it returns is checked before deleteFeed runs. If
                                        // deleteFeed then fails, the error message is shown, but
                                        // that earlier step has already run.
                                        userRepo.deleteFeedNotification(userId = feed.userId,
                                            feedId = feed.feedId)

                                        // The dialog is dismissed either way, and the confirmation
                                        // shown only when deleteFeed reports success.
                                        val deleteResult = feedRepo.deleteFeed(feed)
                                        dialog.safeDismiss()
                                        if (deleteResult.isSuccess) {
                                            showConfirmation(activityContext, "Successfully deleted")
                                        } else {
                                            showConfirmation(activityContext, "Something went wrong, please try again")
                                        }
                                    }

                                }


                            }
                            // Runs three steps in order: remove help permission, remove
                            // notifications, then delete the post.
                            2 -> {
                                //delete and disable user permission for help

                                //show a prompt
                                askForVerification(activityContext, "Are you sure, you want to " +
                                        "delete and disable the user permission for help section?") {
                                    val dialog = ProgressDialog.show(activityContext, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {
                                        // The author's help permission is changed before the post
                                        // is deleted. Only deleteFeed's result picks the final
                                        // message, so a failed delete still follows the permission
                                        // change.
                                        userRepo.updateUserHelpFeedPermission(userId = feed.userId)

                                        userRepo.deleteFeedNotification(userId = feed.userId,
                                            feedId = feed.feedId)

                                        val deleteResult = feedRepo.deleteFeed(feed)
                                        dialog.safeDismiss()
                                        if (deleteResult.isSuccess) {
                                            showConfirmation(activityContext, "Successfully deleted and disable the user permission")
                                        } else {
                                            showConfirmation(activityContext, "Something went wrong, please try again")
                                        }
                                    }

                                }

                            }
                        }
                    }
                    // The dialog is built again on every tap, so its choices use the flags and
                    // feed from the latest bind.
                    builder.show()

                } else {
                    //own profile post
                    if (isUserFeed) {
                        // The owner's menu has a single entry, so only index 0 is handled below.
                        val selectItems = arrayOf<CharSequence>("Delete post")
                        val builder = AlertDialog.Builder(activityContext)
                        builder.setTitle("Select Options")
                        builder.setItems(selectItems) { _, index ->

                            when (index) {
                                0 -> {
                                    //delete post

                                    //show a prompt
                                    askForVerification(activityContext, "Are you sure, you want to " +
                                            "delete the post?") {
                                        val dialog = ProgressDialog.show(activityContext, "", "Please wait..")

                                        GlobalScope.launch(Dispatchers.Main) {

                                            userRepo.deleteFeedNotification(userId = feed.userId,
                                                feedId = feed.feedId)

                                            // The dialog is dismissed either way, and the
                                            // confirmation shown only when deleteFeed reports success.
                                            val deleteResult = feedRepo.deleteFeed(feed)
                                            // The dialog is dismissed before either message is
                                            // shown, whether deleteFeed succeeded or failed.
                                            dialog.safeDismiss()
                                            if (deleteResult.isSuccess) {
                                                showConfirmation(activityContext, "Successfully " +
                                                        "deleted")
                                            } else {
                                                showConfirmation(activityContext, "Something went wrong, please try again")
                                            }
                                        }

                                    }


                                }
                            }

                        }
                        builder.show()

                    } else {
                        // Shown for HELP posts that are neither under moderation nor the user's
                        // own. The only option marks the post as reported.
                        val selectItems = arrayOf<CharSequence>("Report this post")
                        val builder = AlertDialog.Builder(activityContext)
                        builder.setTitle("Select Options")
                        builder.setItems(selectItems) { _, index ->

                            when(index) {
                                0 -> {
                                    //report post
                                    //show a prompt
                                    askForVerification(activityContext, "Are you sure, this is just " +
                                            "a spam not a help post?") {
                                        // The progress dialog opens only after the user confirms
                                        // the report prompt.
                                        val dialog = ProgressDialog.show(activityContext, "", "Please wait..")

                                        GlobalScope.launch(Dispatchers.Main) {
                                            // Marks the post with the HELP report type. The
                                            // success message is shown without checking any result
                                            // from updateFeedReport.
                                            feedRepo.updateFeedReport(collectionPath = FeedRepo.feedPath(), documentPath = feed.feedId,
                                                    report = FeedReportType.HELP
                                            )
                                            dialog.safeDismiss()
                                            showConfirmation(activityContext, "Successfully Reported")
                                        }


                                    }


                                }
                            }

                        }
                        // Only the chosen menu is built and shown for each tap on the action
                        // button.
                        builder.show()

                    }

                }

            }

        }
    }


}
