/*
 * Shows one video feed post with its author, like and comment counts and comment thread, and plays
 * the post's video inline. onCreate wires the views and observes the feed that FeedViewModel
 * fetches. Each emission refreshes the counts, comments, like state and author details. Only the
 * first emission sets up the profile click and starts the player with a background download. The
 * player lives in the VideoPlayerHelper singleton: it is released when scrolled out of view or
 * when the activity pauses or stops, and rebuilt through initializeVideoPlayer(false) when it
 * comes back or the activity starts or resumes again.
 */
package com.pelritia.unitejnv.activities

import android.graphics.Rect
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.Util
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.CommentAdapter
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.helpers.MediaHelper
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.helpers.VideoPlayerHelper
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.NotificationRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toFeedDate
import com.pelritia.unitejnv.view_models.FeedViewModel
import com.pelritia.unitejnv.view_models.NotificationViewModel
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FeedVideoActivity : AppCompatActivity() {

    private var playerView: PlayerView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Taken from the "feed_id" intent extra, or empty when the extra is missing; it keys the
     * fetch, the comment adapter, the comment update and the player.
     */
    private var feedId = ""
    private val videoPlayerHelper: VideoPlayerHelper by lazy {
        VideoPlayerHelper.getInstance()
    }

    private val userRepo: UserRepo by lazy {
        UserRepo.getInstance()
    }

    private val feedRepo: FeedRepo by lazy {
        FeedRepo.getInstance()
    }

    private val notificationRepo: NotificationRepo by lazy {
        NotificationRepo.getInstance()
    }

    /**
     * Placeholder until the first observer emission replaces it; the comment button reads
     * feed.userId and feed.feedType from it, so a comment posted before loading uses the default
     * Feed's values.
     */
    private var feed: Feed = Feed()

    /**
     * Set on the first non-null emission so that the one-time setup after it runs only once per
     * activity instance.
     */
    private var isLoadedFirstTime = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_feed_video)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = "Post"

        feedId = intent.getStringExtra("feed_id") ?: ""

        // Shared by reference with CommentAdapter: the observer clears and refills it, and the
        // post button appends to it, so both changes show in the list.
        val comments = arrayListOf<Comment>()

        playerView = findViewById(R.id.video_view)
        progressBar = findViewById(R.id.progress_bar)
        val scrollView = findViewById<NestedScrollView>(R.id.scrollView)
        val commentsList = findViewById<RecyclerView>(R.id.comments_list)
        val commentPostButton = findViewById<SimpleDraweeView>(R.id.comments_post_button)
        val commentText = findViewById<EditText>(R.id.comments_field)
        val feedDescription = findViewById<TextView>(R.id.feed_description)
        val feedUserName = findViewById<TextView>(R.id.feed_user_name)
        val feedPostJnv = findViewById<TextView>(R.id.feed_post_jnv)
        val feedPostState = findViewById<TextView>(R.id.feed_post_state)
        val feedPostDate = findViewById<TextView>(R.id.feed_post_date)
        val feedUserLogo = findViewById<SimpleDraweeView>(R.id.feed_user_logo)
        val feedLikeCount = findViewById<TextView>(R.id.feed_like_count)
        val feedLikeButton = findViewById<ImageView>(R.id.feed_like_button)
        val feedCommentCount = findViewById<TextView>(R.id.feed_comment_count)
        val feedCommentButton = findViewById<ImageView>(R.id.feed_comment_button)
        val feedActionButton = findViewById<ImageView>(R.id.feed_action_button)

        //region Adapter

        val adapter = CommentAdapter(this, feedId, comments)
        commentsList.layoutManager = LinearLayoutManager(this)
        commentsList.adapter = adapter

        //endregion

        //region View Model
        val notificationViewModel = ViewModelProviders.of(this)
            .get(NotificationViewModel::class.java)

        val feedViewModel = ViewModelProviders.of(this).get(FeedViewModel::class.java)
        feedViewModel.fetchFeedFromFirestore(FeedRepo.feedPath(), feedId).observe(this, Observer {
            if (it != null) {

                feed = it.feed

                comments.clear()
                comments.addAll(it.feed.comments)
                adapter.notifyDataSetChanged()
                // Keeps the newest comment in view, e.g. with 5 comments it scrolls to position 4.
                commentsList.scrollToPosition(it.feed.comments.size - 1)

                // The author lookup runs in a coroutine on the main dispatcher, so the views can
                // be set directly when getUser returns; if it returns null the fields keep their
                // previous text.
                GlobalScope.launch(Dispatchers.Main) {
                    val user = userRepo.getUser(feed.userId)
                    if (user != null) {
                        feedUserName.text = user.name
                        feedPostJnv.text = user.jnv
                        feedPostState.text = user.state
                        user.profileImage?.let { feedUserLogo.setFromLocalOrUrl(it, 100, 100) }
                    }
                }

                feedLikeCount.text = feed.likes.size.toString()
                feedCommentCount.text = feed.comments.size.toString()
                feedPostDate.text = feed.timestamp?.toFeedDate()
                feedDescription.text = feed.text

                // Captured by the like listener below, so toggling compares against the id read at
                // this emission.
                val authId = FirebaseAuth().authId()

                if (feed.likes.contains(authId)) {
                    feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)
                } else {
                    feedLikeButton.setImageResource(R.drawable.feed_like_icon)
                }
                // Reassigned on every emission so it acts on the latest feed object; it updates
                // the count and icon locally first, then persists the whole likes list and the
                // notification on the IO dispatcher. The last notification argument is true when
                // removing a like and false when adding one.
                feedLikeButton.setOnClickListener {
                    if (feed.likes.contains(authId)) {
                        feed.likes.remove(authId)
                        feedLikeCount.text = feed.likes.size.toString()
                        feedLikeButton.setImageResource(R.drawable.feed_like_icon)

                        GlobalScope.launch(Dispatchers.IO) {
                            feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)
                            notificationRepo.updateLikeNotification(
                                NotificationRepo.userNotificationPath(feed.userId),
                                feed.feedId,
                                feed.feedType.toString(),
                                true
                            )
                        }
                    } else {
                        feed.likes.add(authId)
                        feedLikeCount.text = feed.likes.size.toString()
                        feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)

                        GlobalScope.launch(Dispatchers.IO) {
                            feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)
                            notificationRepo.updateLikeNotification(
                                NotificationRepo.userNotificationPath(feed.userId),
                                feed.feedId,
                                feed.feedType.toString(),
                                false
                            )
                        }
                    }
                }

                // Emissions after the first stop here, after refreshing the data above, so
                // listeners and the player are not set up twice.
                if (isLoadedFirstTime) return@Observer

                isLoadedFirstTime = true

                feedUserLogo.setOnClickListener {
                    RouterHelper.launchActivity(this, ProfileActivity::class.java) { intent ->
                        if (feed.userId == ContextStore.userId) {
                            intent.putExtra("isCurrentUser", true)
                        } else {
                            intent.putExtra("userId", feed.userId)
                        }
                    }
                }

                // Only this first call passes true, so the video download is started once; scroll
                // and lifecycle restarts pass false.
                initializeVideoPlayer(true)

            }
        })
        //endregion

        //region Button actions

        commentPostButton.setOnClickListener {
            // Only an empty field is rejected; text made only of spaces still posts.
            if (commentText.text.isEmpty()) {
                showConfirmation(this, "Please enter a comment")
                return@setOnClickListener
            }
            val comment = Comment()
            comment.timestamp = Calendar.getInstance().timeInMillis
            comment.text = commentText.text.toString()
            comment.userId = FirebaseAuth().authId()
            // The new comment is appended to the shared list and the entire list is sent to
            // updateComments, then a comment notification goes to the post author's notification
            // path.
            comments.add(comment)
            commentText.setText("")
            feedViewModel.updateComments(FeedRepo.feedPath(), feedId, comments)
            notificationViewModel.updateCommentNotification(
                NotificationRepo.userNotificationPath(feed.userId),
                feedId,
                feed.feedType.toString(),
                comment
            )
        }

        //endregion

        //region Scroll view

        // Release the player once it scrolls out of sight and recreate it when it comes back
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, _, _, _, _ ->
            val drawingRect = Rect()
            // Compares the scroll view's visible rectangle with the player's hit rectangle in its
            // parent. With no overlap the player is released; once they overlap again and no
            // player exists, a new one is built without downloading.
            view?.getDrawingRect(drawingRect)

            val hitRect = Rect()
            playerView?.getHitRect(hitRect)

            if (!Rect.intersects(drawingRect, hitRect)) {
                videoPlayerHelper.releasePlayer()
            } else if (videoPlayerHelper.isPlayerNull()) {
                initializeVideoPlayer(false)
            }

        })

        //endregion

    }

    /**
     * Does nothing when the feed has no videoUrl. A local file whose length is 0 or less, which
     * includes a file that does not exist, means the video is not stored yet. In that case
     * playback streams from feedVideoUrl and, when hasToDownload is true, a GlobalScope coroutine
     * saves it to localPath. Otherwise the local file plays. A later call with false, such as
     * after scrolling back, uses the local file once the download has written it.
     */
    fun initializeVideoPlayer(hasToDownload: Boolean) {
        if (feed.videoUrl != null) {
            // Stream from the URL until the video has been stored locally
            if (File(feed.videoUrl!!.localPath).length() <= 0) {
                if (hasToDownload) {
                    GlobalScope.launch {
                        MediaHelper.downloadFromInternet(feed.videoUrl!!.localPath, feed.videoUrl!!.feedVideoUrl, false)
                    }
                }
                videoPlayerHelper.initializePlayer(
                    this,
                    playerView!!,
                    feedId,
                    feed.videoUrl!!.feedVideoUrl,
                    progressBar
                )
            } else {
                videoPlayerHelper.initializePlayer(
                    this,
                    playerView!!,
                    feedId,
                    feed.videoUrl!!.localPath,
                    progressBar
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Below API 24 the player is released in onPause and rebuilt in onResume. From API 24 this
        // moves to onStop and onStart, since the activity can stay visible while paused in
        // multi-window mode.
        if (Util.SDK_INT < 24) {
            if (videoPlayerHelper.isPlayerActive()) {
                videoPlayerHelper.releasePlayer()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        if (Util.SDK_INT >= 24) {
            if (videoPlayerHelper.isPlayerActive()) {
                videoPlayerHelper.releasePlayer()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        if (Util.SDK_INT >= 24) {
            // Requires a loaded feed with a videoUrl, so before the first emission this does
            // nothing and the observer starts the player instead.
            if (videoPlayerHelper.isPlayerNull() && playerView != null && feed.videoUrl != null) {
                initializeVideoPlayer(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (Util.SDK_INT < 24) {
            // Same guard as in onStart, used only below API 24, where the player was released in
            // onPause.
            if (videoPlayerHelper.isPlayerNull() && playerView != null && feed.videoUrl != null) {
                initializeVideoPlayer(false)
            }
        }
    }

}
