/*
 * Binds one video post in a feed list to its row view: thumbnail, text, counts, date, like state,
 * and the poster's name, JNV, state and picture. The poster details come from UserRepo in a
 * coroutine. boundFeed is set before that coroutine starts, so a reply that arrives after the
 * holder has been rebound is discarded. Taps on the row change the post's likes in place and write
 * them through FeedRepo and NotificationRepo, or open FeedVideoActivity or ProfileActivity, or
 * open an options menu. The menu depends on the report and isUserFeed flags given to bind and
 * leads to reverting, reporting or deleting the post after a confirmation prompt.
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
import com.pelritia.unitejnv.activities.FeedVideoActivity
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
 * Keeps no post data of its own apart from boundFeed. Everything shown is read from the Feed
 * passed to bind each time the holder is reused.
 */
class FeedVideoViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private val userRepo: UserRepo by lazy {
        UserRepo.getInstance()
    }

    /**
     * userRepo is used on every bind, but this repository and notificationRepo are first fetched
     * through getInstance only when a button is tapped.
     */
    private val feedRepo: FeedRepo by lazy {
        FeedRepo.getInstance()
    }

    private val notificationRepo: NotificationRepo by lazy {
        NotificationRepo.getInstance()
    }

    /**
     * The post last bound, so a user lookup that ends after the holder shows another post is
     * dropped.
     */
    private var boundFeed: Feed? = null

    /**
     * report selects the moderator menu and isUserFeed the owner's delete menu. With both false, a
     * HELP post gets a report menu. Every view lookup and listener is set again on each call,
     * replacing the listeners from the previous bind.
     */
    fun bind(feed: Feed, report: Boolean, isUserFeed: Boolean) {
        // When no activity can be found from the view's context, nothing is bound and the row
        // keeps what it showed before. The activity label lets the dialog callbacks reach the
        // activity as this@activity, since inside AlertDialog.Builder.apply a bare this is the
        // builder.
        scanForActivity(view.context)?.apply activity@{
            // get all views
            val videoThumbnailImageView: SimpleDraweeView = view.findViewById(R.id.feed_video_thumbnail_view)
            val descTextView: TextView = view.findViewById(R.id.feed_description)
            val userNameTextView: TextView = view.findViewById(R.id.feed_user_name)
            val userJnvTextView: TextView = view.findViewById(R.id.feed_post_jnv)
            val userStateTextView: TextView = view.findViewById(R.id.feed_post_state)
            val userPostDateTextView: TextView = view.findViewById(R.id.feed_post_date)
            val userProfileImageView: SimpleDraweeView = view.findViewById(R.id.feed_user_logo)
            val likeCountTextView: TextView = view.findViewById(R.id.feed_like_count)
            val likeImageView: ImageView = view.findViewById(R.id.feed_like_button)
            val commentCountTextView: TextView = view.findViewById(R.id.feed_comment_count)
            val commentImageView: ImageView = view.findViewById(R.id.feed_comment_button)
            val actionImageView: ImageView = view.findViewById(R.id.feed_action_button)

            // The options button is shown for help posts and for the user's own posts only.
            actionImageView.visibility = if (feed.category === Category.HELP || isUserFeed) View.VISIBLE else View.GONE

            // set all views
            boundFeed = feed
            // The poster fields are blanked before the lookup starts, so a reused row does not
            // show the previous post's name, JNV or state while the new lookup is pending.
            userNameTextView.text = ""
            userJnvTextView.text = ""
            userStateTextView.text = ""
            // The cast to String? selects the string overload of setImageURI, and passing null
            // clears the previous poster's picture.
            userProfileImageView.setImageURI(null as String?)
            GlobalScope.launch(Dispatchers.Main) {
                // This runs on the main dispatcher because it writes to views. When getUser
                // returns null, the name, JNV, state and profile image stay empty, and a result
                // for a post bound earlier is dropped.
                userRepo.getUser(feed.userId)?.takeIf { boundFeed == feed }?.apply {
                    userNameTextView.text = name
                    userJnvTextView.text = jnv
                    userStateTextView.text = state
                    profileImage?.let { userProfileImageView.setFromLocalOrUrl(it, 100, 100) }
                }
            }

            // A post with no videoUrl, or a videoUrl without a thumbnailImage, shows the bundled
            // placeholder instead. The thumbnail is requested at 600 by 600, while the poster
            // picture is requested at 100 by 100.
            feed.videoUrl?.thumbnailImage?.let {
                videoThumbnailImageView.setFromLocalOrUrl(
                    it,
                    600,
                    600,
                    true
                )
            } ?: videoThumbnailImageView.setActualImageResource(R.drawable.placeholder_video_image)
            // The counts are the sizes of the lists on the Feed object, so a post with 3 ids in
            // likes shows 3. The like handler below keeps this text in step by reading the size
            // again after each change.
            likeCountTextView.text = feed.likes.size.toString()
            commentCountTextView.text = feed.comments.size.toString()
            // A missing timestamp leaves the date text empty, since the safe call yields null.
            userPostDateTextView.text = feed.timestamp?.toFeedDate()
            descTextView.text = feed.text

            // The current user's id is read once per bind and captured by the like listener, so
            // taps compare against the id from bind time.
            val authId = FirebaseAuth().authId()
            // set like image
            val isLiked = feed.likes.contains(authId)

            // Pink marks a post the current user already likes. This is only the starting icon,
            // and the listener switches it afterwards.
            if (isLiked)
                likeImageView.setImageResource(R.drawable.feed_like_icon_pink)
            else
                likeImageView.setImageResource(R.drawable.feed_like_icon)


            // add all onClick Listeners
            likeImageView.setOnClickListener {
                // The listener checks feed.likes at tap time rather than isLiked, so taps toggle.
                // For example, with 3 other ids in likes, one tap adds authId and shows 4 with the
                // pink icon, and a second tap removes it and shows 3 again. The list and views
                // change before the repo calls run, and the whole list, not a difference, is sent
                // to updateLikeCount.
                if (feed.likes.contains(authId)) {
                    feed.likes.remove(authId)
                    likeCountTextView.text = feed.likes.size.toString()
                    likeImageView.setImageResource(R.drawable.feed_like_icon)
                    // This call and the one in the like branch differ only in the final flag,
                    // which is true here, where the like was removed, and false where it was
                    // added.
                    GlobalScope.launch(Dispatchers.Main) {
                        // update like count in Feed collection
                        feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)
                        // remove notification from Notification collection
                        notificationRepo.updateLikeNotification(
                            NotificationRepo.userNotificationPath(
                                feed.userId
                            ), feed.feedId, feed.feedType.toString(), true
                        )
                    }
                } else {
                    // Mirrors the branch above: it adds the id, refreshes the count and icon, and
                    // then stores the list and updates the like notification under the owner's
                    // path, which is built from feed.userId.
                    feed.likes.add(authId)
                    likeCountTextView.text = feed.likes.size.toString()
                    likeImageView.setImageResource(R.drawable.feed_like_icon_pink)
                    GlobalScope.launch(Dispatchers.Main) {
                        // update like count in Feed collection
                        feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)
                        // add notification in Notification collection
                        notificationRepo.updateLikeNotification(
                            NotificationRepo.userNotificationPath(
                                feed.userId
                            ), feed.feedId, feed.feedType.toString(), false
                        )
                    }
                }
            }
            // The comment icon and a tap anywhere else on the row both open FeedVideoActivity with
            // the post's id under the key feed_id.
            commentImageView.setOnClickListener {
                RouterHelper.launchActivity(this, FeedVideoActivity::class.java, data = hashMapOf("feed_id" to feed.feedId))
            }

            view.setOnClickListener {
                RouterHelper.launchActivity(this, FeedVideoActivity::class.java, data = hashMapOf("feed_id" to feed.feedId))
            }

            // The extras depend on whether the poster matches ContextStore.userId. Your own
            // profile gets only isCurrentUser set to true, while any other profile gets the
            // poster's userId. This check uses ContextStore.userId, not the FirebaseAuth id used
            // for likes.
            userProfileImageView.setOnClickListener {
                RouterHelper.launchActivity(this, ProfileActivity::class.java, bundle = {
                    if (feed.userId == ContextStore.userId) {
                        it.putExtra("isCurrentUser", true)
                    } else {
                        it.putExtra("userId", feed.userId)
                    }
                })
            }

            // Only one of three menus is built per tap, checked in order: report first, then
            // isUserFeed, then the report option. Because the button is hidden unless the post is
            // a HELP post or isUserFeed is true, the last branch is reached only for other users'
            // HELP posts.
            actionImageView.setOnClickListener {
                if (report) {
                    val values: Array<CharSequence> = arrayOf(
                        "Revert post",
                        "Delete post",
                        "Delete and disable user permission"
                    )
                    AlertDialog.Builder(this).apply {
                        setTitle("Select Options")
                        // The index i from setItems is the position in values, so the when
                        // branches must stay in the same order as the strings above.
                        setItems(values) { dialogInterface, i ->
                            when (i) {
                                0 -> {
                                    // revert the post
                                    askForVerification(
                                        this@activity,
                                        "Are you sure, you want to revert this post?",
                                        callback = {
                                            val progressDialog =
                                                ProgressDialog.show(this@activity, "", "Please wait..")
                                            GlobalScope.launch(Dispatchers.Main) {
                                                // Passing null as the report type clears the post's
                                                // report, which is what revert means here. The
                                                // progress dialog is closed and the success message
                                                // shown as soon as this call returns.
                                                feedRepo.updateFeedReport(
                                                    FeedRepo.feedPath(),
                                                    feed.feedId,
                                                    null
                                                )
                                                progressDialog.safeDismiss()
                                                showConfirmation(
                                                    this@activity,
                                                    "Successfully revert"
                                                )
                                            }
                                        })
                                }
                                // The steps run in sequence inside the coroutine: first the feed
                                // notification under the poster's user record, then the post
                                // itself through deleteFeed, whose result alone chooses the
                                // message.
                                1 -> {
                                    // delete the post
                                    askForVerification(
                                        this@activity,
                                        "Are you sure, you want to delete the post?",
                                        callback = {
                                            val progressDialog =
                                                ProgressDialog.show(this@activity, "", "Please wait..")
                                            GlobalScope.launch(Dispatchers.Main) {
                                                // first delete the Notification from the collection
                                                userRepo.deleteFeedNotification(
                                                    feed.userId,
                                                    feed.feedId
                                                )
                                                // delete feed from the Feed collection
                                                val result = feedRepo.deleteFeed(feed)
                                                progressDialog.safeDismiss()
                                                // The dialog is dismissed either way, and the
                                                // confirmation shown only when deleteFeed succeeds.
                                                if (result.isSuccess) {
                                                    showConfirmation(
                                                        this@activity,
                                                        "Successfully deleted"
                                                    )
                                                } else {
                                                    showConfirmation(this@activity, "Something went wrong, please try again")
                                                }
                                            }
                                        })
                                }
                                // Three steps run in order: remove the poster's permission for the
                                // help section, remove the feed notification, then delete the
                                // post. Only deleteFeed's result chooses the message below, so the
                                // message reflects the last step alone.
                                2 -> {
                                    // delete the post and disable user permission for help section
                                    askForVerification(
                                        this@activity,
                                        "Are you sure, you want to delete and disable the user permission for help section?",
                                        callback = {
                                            val progressDialog =
                                                ProgressDialog.show(this@activity, "", "Please wait..")
                                            GlobalScope.launch(Dispatchers.Main) {
                                                // disable the user permission for the help section
                                                userRepo.updateUserHelpFeedPermission(feed.userId)
                                                // delete the Notification from the collection of user
                                                userRepo.deleteFeedNotification(
                                                    feed.userId,
                                                    feed.feedId
                                                )
                                                // delete the feed from the Feed collection
                                                val result = feedRepo.deleteFeed(feed)
                                                // As in the plain delete option, the progress dialog
                                                // is closed before either message appears.
                                                progressDialog.safeDismiss()
                                                if (result.isSuccess) {
                                                    showConfirmation(
                                                        this@activity,
                                                        "Successfully deleted and disable the user permission"
                                                    )
                                                } else {
                                                    showConfirmation(this@activity, "Something went wrong, please try again")
                                                }
                                            }
                                        })
                                }
                            }
                        }
                        show()
                    }
                } else if (isUserFeed) {
                    // The owner's menu has a single entry, so the when below handles only index 0.
                    val values: Array<CharSequence> = arrayOf(
                        "Delete post"
                    )
                    AlertDialog.Builder(this).apply {
                        setTitle("Select Options")
                        setItems(values) { dialogInterface, i ->
                            when (i) {
                                // Runs the same sequence as the moderator's delete option:
                                // notification first, then the post, then a message chosen by
                                // deleteFeed's result.
                                0 -> {
                                    // delete the post
                                    askForVerification(
                                        this@activity,
                                        "Are you sure, you want to delete the post?",
                                        callback = {
                                            val progressDialog =
                                                ProgressDialog.show(this@activity, "", "Please wait..")
                                            GlobalScope.launch(Dispatchers.Main) {
                                                // first delete the Notification from the collection
                                                userRepo.deleteFeedNotification(
                                                    feed.userId,
                                                    feed.feedId
                                                )
                                                // delete feed from the Feed collection
                                                val result = feedRepo.deleteFeed(feed)
                                                progressDialog.safeDismiss()
                                                if (result.isSuccess) {
                                                    showConfirmation(
                                                        this@activity,
                                                        "Successfully deleted"
                                                    )
                                                } else {
                                                    showConfirmation(this@activity, "Something went wrong, please try again")
                                                }
                                            }
                                        })
                                }
                            }
                        }
                        show()
                    }
                } else {
                    val values = arrayOf<CharSequence>(
                        "Report this post"
                    )
                    AlertDialog.Builder(this).apply {
                        setTitle("Select Options")
                        setItems(values) { dialogInterface, i ->
                            when (i) {
                                // Marks the post as reported with FeedReportType.HELP. The
                                // moderator's revert option clears this mark by making the same
                                // updateFeedReport call with null.
                                0 -> {
                                    // report
                                    askForVerification(
                                        this@activity,
                                        "Are you sure, this is just a spam not a help post?",
                                        callback = {
                                            val progressDialog =
                                                ProgressDialog.show(this@activity, "", "Please wait..")
                                            GlobalScope.launch(Dispatchers.Main) {
                                                feedRepo.updateFeedReport(
                                                    FeedRepo.feedPath(),
                                                    feed.feedId,
                                                    FeedReportType.HELP
                                                )
                                                // The progress dialog is closed and the success
                                                // message shown as soon as updateFeedReport returns.
                                                progressDialog.safeDismiss()
                                                showConfirmation(
                                                    this@activity,
                                                    "Successfully Reported"
                                                )
                                            }
                                        })
                                }
                            }
                        }
                        // show is called after setItems so the menu opens with its items. A new
                        // dialog is built on every tap of the options button.
                        show()
                    }
                }

            }
        }
    }
}
