/*
 * Shows one feed post inside a RecyclerView row. It fills in the author, text, date and like and
 * comment counts, a swipeable image carousel and a menu of actions, and it writes likes, reports
 * and deletions back through the repos. bind does all the wiring, and it can run again on the same
 * holder when the list recycles it. The dot fields are shared between bind, the scroll listener
 * and addDotIndicator. Each bind resets them before it builds dots, so addDotIndicator first
 * creates the dot views and only after that moves the highlight.
 */
package com.pelritia.unitejnv.view_holders

import android.app.ProgressDialog
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.activities.FeedActivity
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.adapters.FeedImageAdapter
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
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toFeedDate
import com.pelritia.unitejnv.utils.scanForActivity
import com.pelritia.unitejnv.utils.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Binds one feed post: author details, like and comment counts, an image carousel with a dot
 * indicator, and an options menu. The dot state below lives on the holder and is reset on each
 * bind.
 */
class FeedImageViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    /**
     * Dot views for the current post, one per image, indexed by image position. It is replaced
     * only when addDotIndicator builds a new set.
     */
    private var mDots = listOf<TextView>()
    /**
     * Looked up again on every bind. addDotIndicator adds its dot views to this layout.
     */
    private var mDotLayout: LinearLayout? = null
    /**
     * Index of the dot that is currently highlighted, which addDotIndicator dims before it lights
     * the new one. It is set back to 0 on each bind so it never points past a shorter dot list
     * from a new post.
     */
    private var lastPosition = 0
    /**
     * Stays true until addDotIndicator has created the dot views; each bind sets it back to true.
     */
    private var setUpDots = true
    /**
     * The post last bound, so an author lookup that ends after the holder shows another post is
     * dropped.
     */
    private var boundFeed: Feed? = null

    /**
     * The three repo singletons are fetched on first use and then reused across binds.
     */
    private val userRepo by lazy {
        UserRepo.getInstance()
    }

    private val feedRepo by lazy {
        FeedRepo.getInstance()
    }

    private val notificationRepo by lazy {
        NotificationRepo.getInstance()
    }

    /**
     * report selects the moderator menu and isUserFeed selects the owner menu; otherwise the menu
     * offers only reporting. If scanForActivity finds no activity, nothing is bound and the views
     * keep whatever the previous bind set.
     */
    fun bind(feed: Feed, report: Boolean, isUserFeed: Boolean) {
        scanForActivity(view.context)?.let { activity ->
            val descTextView = view.findViewById<TextView>(R.id.feed_description)
            val userNameTextView = view.findViewById<TextView>(R.id.feed_user_name)
            val jnvTextView = view.findViewById<TextView>(R.id.feed_post_jnv)
            val stateTextView = view.findViewById<TextView>(R.id.feed_post_state)
            val dateTextView = view.findViewById<TextView>(R.id.feed_post_date)
            val userLogoDraweeView = view.findViewById<SimpleDraweeView>(R.id.feed_user_logo)
            val recyclerView = view.findViewById<RecyclerView>(R.id.feed_image_recycler_view)
            mDotLayout = view.findViewById<LinearLayout>(R.id.dots_layout)
            val feedLikeCount = view.findViewById<TextView>(R.id.feed_like_count)
            val feedLikeButton = view.findViewById<ImageView>(R.id.feed_like_button)
            val feedCommentCount = view.findViewById<TextView>(R.id.feed_comment_count)
            val feedCommentButton = view.findViewById<ImageView>(R.id.feed_comment_button)
            val feedActionButton = view.findViewById<ImageView>(R.id.feed_action_button)

            // The action button shows for help posts and for the user's own posts. In every other
            // case it is hidden, so its menu cannot be opened.
            if (feed.category == Category.HELP || isUserFeed) {
                feedActionButton.visibility = View.VISIBLE
            } else {
                feedActionButton.visibility = View.GONE
            }

            // Author details load asynchronously on the main thread. The fields are cleared first,
            // so they stay empty if getUser returns null, and a result for an earlier post is dropped.
            boundFeed = feed
            userNameTextView.text = ""
            jnvTextView.text = ""
            stateTextView.text = ""
            userLogoDraweeView.setImageURI(null as String?)
            GlobalScope.launch(Dispatchers.Main) {
                // The check uses ==, so a late result is still applied when the bound feed is
                // equal to this one, not only when it is the same object.
                userRepo.getUser(feed.userId)?.takeIf { boundFeed == feed }?.let { user ->
                    userNameTextView.text = user.name
                    jnvTextView.text = user.jnv
                    stateTextView.text = user.state
                    // A user with no profile image leaves the logo cleared. Otherwise the image is
                    // requested at 100 by 100.
                    user.profileImage?.let { userLogoDraweeView.setFromLocalOrUrl(it, 100, 100) }
                }
            }

            // The counts are list sizes. For example, a likes list holding three user ids shows
            // "3".
            feedLikeCount.text = feed.likes.size.toString()
            feedCommentCount.text = feed.comments.size.toString()
            // A null timestamp sets null text, which leaves the date empty rather than showing a
            // stale one.
            dateTextView.text = feed.timestamp?.toFeedDate()

            // Null or empty text hides the description entirely, so the row has no blank gap.
            if (feed.text.isNullOrEmpty()) {
                descTextView.visibility = View.GONE
            } else {
                descTextView.visibility = View.VISIBLE
                descTextView.text = feed.text
            }

            // The signed-in user's id is matched against the likes list to pick the filled or
            // outline icon.
            val userId = FirebaseAuth().authId()

            if (feed.likes.contains(userId)) {
                feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)
            } else {
                feedLikeButton.setImageResource(R.drawable.feed_like_icon)
            }

            // The local list, count and icon change at once, and then the whole likes list is
            // written from the main thread, so quick taps are saved in order. The final flag is true
            // on the unlike path and false on the like path.
            feedLikeButton.setOnClickListener {
                // The branch is chosen from feed.likes at tap time, not at bind time. The list is
                // changed in place, so a second tap undoes the first.
                if (feed.likes.contains(userId)) {
                    feed.likes.remove(userId)
                    feedLikeCount.text = feed.likes.size.toString()
                    feedLikeButton.setImageResource(R.drawable.feed_like_icon)
                    GlobalScope.launch(Dispatchers.Main) {
                        // The whole current list is sent, not a single add or remove. The stored
                        // likes therefore match the local list as of each write.
                        feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)
                        notificationRepo.updateLikeNotification(
                            NotificationRepo.userNotificationPath(
                                feed.userId
                            ), feed.feedId, feed.feedType.toString(), true
                        )
                    }
                } else {
                    feed.likes.add(userId)
                    feedLikeCount.text = feed.likes.size.toString()
                    feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)
                    GlobalScope.launch(Dispatchers.Main) {
                        feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)
                        notificationRepo.updateLikeNotification(
                            NotificationRepo.userNotificationPath(
                                feed.userId
                            ), feed.feedId, feed.feedType.toString(), false
                        )
                    }
                }
            }

            // The comment button and a tap anywhere on the row open FeedActivity with the same
            // feed_id and feed_type extras.
            feedCommentButton.setOnClickListener {
                val extraParams = hashMapOf("feed_id" to feed.feedId, "feed_type" to feed.feedType.toString())
                RouterHelper.launchActivity(
                    activity,
                    FeedActivity::class.java,
                    data = extraParams
                )
            }

            view.setOnClickListener {
                val extraParams = hashMapOf("feed_id" to feed.feedId, "feed_type" to feed.feedType.toString())
                RouterHelper.launchActivity(
                    activity,
                    FeedActivity::class.java,
                    data = extraParams
                )
            }

            userLogoDraweeView.setOnClickListener {
                RouterHelper.launchActivity(
                    activity,
                    ProfileActivity::class.java
                ) {
                    // The author's own profile opens with only isCurrentUser. Any other author is
                    // identified by the userId extra.
                    if (feed.userId == ContextStore.userId) {
                        it.putExtra("isCurrentUser", true)
                    } else {
                        it.putExtra("userId", feed.userId)
                    }
                }
            }

            // attachToRecyclerView throws if the RecyclerView already has an OnFlingListener.
            // Clearing the one left by the last bind lets a recycled holder attach a fresh
            // PagerSnapHelper.
            recyclerView.onFlingListener = null
            // Snapping makes each swipe settle on exactly one image, which the idle handler below
            // relies on.
            PagerSnapHelper().attachToRecyclerView(recyclerView)

            // Each bind gets a new adapter and a horizontal, non-reversed layout manager. The
            // scroll listener reads positions from this particular manager.
            val adapter = FeedImageAdapter(activity, feed.feedImages)
            val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.layoutManager = mLayoutManager

            recyclerView.adapter = adapter

            // Dots appear only when there is more than one image, and they start on the first
            // image. The last post's dots are dropped first.
            mDotLayout?.removeAllViews()
            setUpDots = true
            lastPosition = 0
            // With three images, three dots are built and dot 0 is lit. With one image or none,
            // the dot row is hidden and no dots exist.
            if (feed.feedImages.size > 1) {
                show(mDotLayout!!)
                addDotIndicator(activity, 0, feed.feedImages.size)
            } else {
                mDotLayout?.visibility = View.GONE
            }

            // Listeners from earlier binds would still capture the older feed and layout manager,
            // so they are removed before this post's listener is added.
            recyclerView.clearOnScrollListeners()
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Dragging is ignored; the dots change only once the scroll comes to rest.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {

                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // After the snap settles, the first visible item is the image on screen. A
                        // swipe from image 0 to 1 gives position 1, which dims dot 0 and lights
                        // dot 1. A result of -1 (no items) is skipped by the >= 0 check.
                        val position = mLayoutManager.findFirstVisibleItemPosition()
                        if (feed.feedImages.size > 1) {
                            if (position >= 0) addDotIndicator(
                                activity,
                                position,
                                feed.feedImages.size
                            )
                        }
                    }
                }
            })

            feedActionButton.setOnClickListener {
                // report is checked first, so a moderator sees the moderation menu even on their
                // own post.
                if (report) {
                    val options = arrayOf<CharSequence>("Revert post", "Delete post", "Delete and disable user permission")
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Select Options")
                    // i is the index of the tapped entry in options, so the when cases follow the
                    // array order.
                    builder.setItems(options) { dialogInterface, i ->
                        when (i) {
                            0 -> {
                                askForVerification(activity, "Are you sure, you want to revert this post?") {
                                    val dialog = ProgressDialog.show(activity, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {
                                        // Passing null as the report type clears the post's
                                        // report.
                                        feedRepo.updateFeedReport(FeedRepo.feedPath(), feed.feedId, null)
                                        dialog.safeDismiss()
                                        showConfirmation(activity, "Successfully revert")
                                    }
                                }
                            }

                            1 -> {
                                askForVerification(activity, "Are you sure, you want to delete the post?") {
                                    val dialog = ProgressDialog.show(activity, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {
                                        // The notification is removed before the post itself. The
                                        // progress dialog is dismissed either way, and the
                                        // confirmation shown only when deleteFeed reports success.
                                        userRepo.deleteFeedNotification(feed.userId, feed.feedId)
                                        val deleted = feedRepo.deleteFeed(feed).isSuccess
                                        dialog.safeDismiss()
                                        if (deleted) {
                                            showConfirmation(activity, "Successfully deleted")
                                        } else {
                                            showConfirmation(activity, "Something went wrong, please try again")
                                        }
                                    }
                                }
                            }

                            2 -> {
                                askForVerification(activity, "Are you sure, you want to delete and disable the user permission for help section?") {
                                    val dialog = ProgressDialog.show(activity, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {
                                        // The posting permission is changed first, then the
                                        // notification and the post are removed. The message shown
                                        // depends only on deleteFeed's result.
                                        userRepo.updateUserHelpFeedPermission(feed.userId)
                                        userRepo.deleteFeedNotification(feed.userId, feed.feedId)
                                        val deleted = feedRepo.deleteFeed(feed).isSuccess
                                        dialog.safeDismiss()
                                        if (deleted) {
                                            showConfirmation(activity, "Successfully deleted and disable the user permission")
                                        } else {
                                            showConfirmation(activity, "Something went wrong, please try again")
                                        }
                                    }
                                }
                            }
                        }
                    }
                    builder.show()
                } else if (isUserFeed) {
                    // Owners get a single entry, so index 0 is the only case.
                    val options = arrayOf<CharSequence>("Delete post")
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Select Options")
                    builder.setItems(options) { dialogInterface, i ->
                        when (i) {
                            0 -> {
                                askForVerification(activity, "Are you sure, you want to delete the post?") {
                                    val dialog = ProgressDialog.show(activity, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {
                                        userRepo.deleteFeedNotification(feed.userId, feed.feedId)
                                        val deleted = feedRepo.deleteFeed(feed).isSuccess
                                        dialog.safeDismiss()
                                        if (deleted) {
                                            showConfirmation(activity, "Successfully deleted")
                                        } else {
                                            showConfirmation(activity, "Something went wrong, please try again")
                                        }
                                    }
                                }
                            }
                        }
                    }
                    builder.show()
                } else {
                    // Anyone else can only report the post, and it is marked with the HELP report
                    // type.
                    val options = arrayOf<CharSequence>("Report this post")
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Select Options")
                    builder.setItems(options) { dialogInterface, i ->
                        when (i) {
                            0 -> {
                                askForVerification(activity, "Are you sure, this is just a spam not a help post?") {
                                    val dialog = ProgressDialog.show(activity, "", "Please wait..")

                                    GlobalScope.launch(Dispatchers.Main) {
                                        feedRepo.updateFeedReport(FeedRepo.feedPath(), feed.feedId, FeedReportType.HELP)
                                        dialog.safeDismiss()
                                        // This confirmation is shown once updateFeedReport
                                        // returns; no result is checked on this path.
                                        showConfirmation(activity, "Successfully Reported")
                                    }
                                }
                            }
                        }
                    }
                    builder.show()
                }
            }
        }
    }

    /**
     * On the first call after a bind, this builds one dot per image into mDotLayout. Every call
     * then dims the dot at lastPosition and lights the dot at position. position must be below the
     * number of dots built.
     */
    private fun addDotIndicator(activity: AppCompatActivity, position: Int, size: Int) {
        if (setUpDots) {
            // 10 is only an initial capacity; the list grows for posts with more images.
            val dots = ArrayList<TextView>(10)
            for (i in 0 until size) {
                val dot = TextView(activity)
                // Each dot is one character parsed from HTML, shown at 35 sp in the dim color
                // until it is selected.
                dot.text = Html.fromHtml("&#8226;")
                dot.textSize = 35.toFloat()
                dot.setTextColor(activity.resources.getColor(R.color.colorTransparentWhite))

                mDotLayout?.addView(dot)

                dots.add(dot)
            }
            mDots = dots
            // Clearing the flag stops later scroll events from adding a second set of dots to the
            // layout.
            setUpDots = false
        }

        // With no dots built there is nothing to recolor. If position equals lastPosition, the
        // same dot is dimmed and then relit, so it ends up lit.
        if (mDots.isNotEmpty()) {
            mDots[lastPosition].setTextColor(activity.resources.getColor(R.color.colorTransparentWhite))
            mDots[position].setTextColor(activity.resources.getColor(R.color.colorAccent))

            // For example, moving from image 0 to image 2 dims dot 0, lights dot 2 and stores 2
            // here for the next change.
            lastPosition = position
        }
    }
}
