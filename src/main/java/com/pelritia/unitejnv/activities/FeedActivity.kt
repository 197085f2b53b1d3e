/*
 * Shows a single post with its author, text, date, likes and comments, using the image or text
 * layout named by the "feed_type" extra and loading the post named by "feed_id". Each emission
 * from the FeedViewModel LiveData replaces the shared comment list, refreshes the counts, re-binds
 * the like button and loads the author in a coroutine. The setup below the early return (profile
 * click, image pager, dot indicator) runs until isLoadedFirstTime is set, and only the image
 * branch sets it. A like changes the feed field and the views first, then writes through FeedRepo
 * and NotificationRepo on the IO dispatcher. Posting a comment appends to the list the adapter
 * shows and hands the whole list to the view model.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.CommentAdapter
import com.pelritia.unitejnv.adapters.FeedImageAdapter
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.enums.FeedType
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.NotificationRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.LOG
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toFeedDate
import com.pelritia.unitejnv.view_models.FeedViewModel
import com.pelritia.unitejnv.view_models.NotificationViewModel
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FeedActivity : AppCompatActivity() {
    /**
     * Dot views built once by addDotIndicator. Index i is the dot for image i, so a position can
     * index this list directly.
     */
    private var mDots : List<TextView> = arrayListOf()
    /**
     * Found only in the image branch. While it is null, addView is skipped and the dots exist but
     * are never shown.
     */
    var mDotLayout: LinearLayout? = null
    /**
     * True until the first addDotIndicator call builds the dots. Later calls only recolour them.
     */
    private var setUpDots = true
    /**
     * Index of the dot now highlighted. The next addDotIndicator call dims it before it highlights
     * the new one.
     */
    private var lastPosition = 0
    /**
     * Once true, every later emission returns before the one-time setup below.
     */
    var isLoadedFirstTime = false
    /**
     * Latest post from the observer. The like and comment handlers read this field, so before the
     * first emission they see a default Feed().
     */
    var feed = Feed()

    /**
     * Repository singletons, fetched on first use.
     */
    val userRepo : UserRepo by lazy{UserRepo.getInstance()}
    val feedRepo : FeedRepo by lazy{FeedRepo.getInstance()}
    val notificationRepo : NotificationRepo by lazy{NotificationRepo.getInstance()}


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the inflated layout picks up the chosen theme.
        ColorStore.setTheme(this)

        val feedType = this.intent.getStringExtra("feed_type") ?: ""

        // Both layouts must define every id looked up below. Only the image layout is expected to
        // hold the image pager and the dots.
        if (FeedType.valueOf(feedType) == (FeedType.IMAGE)){
            setContentView(R.layout.activity_feed_image)
        }else{
            setContentView(R.layout.activity_feed_text)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle("Post")

        val feedId = this.intent.getStringExtra("feed_id") ?: ""

        // This one list is shared by the adapter, the observer and the post button. The observer
        // replaces its contents, and the post button appends to it.
        val comments: MutableList<Comment> = ArrayList()

        val recyclerView = findViewById<RecyclerView>(R.id.comments_list)

        val commentsPostButton = findViewById<SimpleDraweeView>(R.id.comments_post_button)
        val commentText = findViewById<EditText>(R.id.comments_field)
        val descTextView = findViewById<TextView>(R.id.feed_description)
        val userNameTextView = findViewById<TextView>(R.id.feed_user_name)
        val jnvTextView = findViewById<TextView>(R.id.feed_post_jnv)
        val stateTextView = findViewById<TextView>(R.id.feed_post_state)
        val dateTextView = findViewById<TextView>(R.id.feed_post_date)
        val userLogoDraweeView = findViewById<SimpleDraweeView>(R.id.feed_user_logo)
        val feedLikeCount = findViewById<TextView>(R.id.feed_like_count)
        val feedLikeButton = findViewById<ImageView>(R.id.feed_like_button)
        val feedCommentCount = findViewById<TextView>(R.id.feed_comment_count)
        val feedCommentButton = findViewById<ImageView>(R.id.feed_comment_button)
        val feedActionButton = findViewById<ImageView>(R.id.feed_action_button)

        // The adapter holds this same list reference. That is why the observer can clear and
        // refill it and then just call notifyDataSetChanged.
        val commentAdapter = CommentAdapter(this, feedId, comments)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = commentAdapter

        val feedViewModel = ViewModelProviders.of(this).get(FeedViewModel::class.java)
        val notificationViewModel = ViewModelProviders.of(this).get(NotificationViewModel::class.java)

        // Bound to this activity's lifecycle. It fires again whenever the stored post changes,
        // including after our own like or comment writes.
        feedViewModel.fetchFeedFromFirestore(FeedRepo.feedPath(), feedId).observe(this, object:Observer<FeedData?>{
            override fun onChanged(feedData: FeedData?) {

                feedData?.let { feedNonNull ->
                    feed = feedNonNull.feed
                    comments.clear()
                    comments.addAll(feedNonNull.feed.comments)
                    // A full refresh, because the whole list is swapped and not patched item by
                    // item.
                    commentAdapter.notifyDataSetChanged()

                    // Scroll recyclerview to bottom
                    recyclerView.scrollToPosition(feedNonNull.feed.comments.size - 1)

                    // Runs on the main dispatcher, so the author views can be set directly once
                    // getUser returns. If no user comes back, those views are left as they are.
                    GlobalScope.launch(Dispatchers.Main){
                        val user = userRepo.getUser(feed.userId)
                        user?.let {userNonNull ->
                            userNameTextView.text = userNonNull.name
                            jnvTextView.text = userNonNull.jnv
                            stateTextView.text = userNonNull.state

                            userNonNull.profileImage?.let { userLogoDraweeView.setFromLocalOrUrl(it, 100, 100) }
                        }
                    }

                    feedLikeCount.text = (feed.likes.size).toString()
                    feedCommentCount.text = (feed.comments.size).toString()
                    dateTextView.text = feed.timestamp?.toFeedDate()
                    descTextView.text = feed.text

                    // The signed-in user's id is the key stored in the likes list.
                    val authId = FirebaseAuth().authId()

                    if (feed.likes.contains(authId)){
                        feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)
                    }else{
                        feedLikeButton.setImageResource(R.drawable.feed_like_icon)
                    }

                    // The listener is replaced on each emission. It reads the feed field when
                    // clicked, so it always toggles the newest copy of the post.
                    feedLikeButton.setOnClickListener {

                        // Toggle example: likes [a, b] with authId b removes b, shows 1 and the
                        // plain icon, then writes [a]. The last notification argument is true on
                        // unlike and false on like.
                        if (feed.likes.contains(authId)){
                            feed.likes.remove(authId)

                            feedLikeCount.text = (feed.likes.size).toString()
                            feedLikeButton.setImageResource(R.drawable.feed_like_icon)

                            // The count and icon change at once. The repo writes follow off the
                            // main thread, and their result is not checked here.
                            GlobalScope.launch(Dispatchers.IO) {
                                feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)

                                notificationRepo.updateLikeNotification(NotificationRepo.userNotificationPath(feed.userId), feed.feedId, feed.feedType.toString(), true)
                            }
                        }else{
                            feed.likes.add(authId)
                            feedLikeCount.text = (feed.likes.size).toString()
                            feedLikeButton.setImageResource(R.drawable.feed_like_icon_pink)
                            GlobalScope.launch(Dispatchers.IO) {
                                feedRepo.updateLikeCount(FeedRepo.feedPath(), feed.feedId, feed.likes)

                                notificationRepo.updateLikeNotification(NotificationRepo.userNotificationPath(feed.userId), feed.feedId, feed.feedType.toString(), false)
                            }
                        }

                    }
                    //Run only once
                    if(isLoadedFirstTime){
                        // Returns from onChanged only, so the bindings above still run on every
                        // emission.
                        return
                    }

                    // Opens ProfileActivity. It passes isCurrentUser when the author is the stored
                    // user, and otherwise passes the author's userId.
                    userLogoDraweeView.setOnClickListener (View.OnClickListener {
                        RouterHelper.launchActivity(this@FeedActivity, ProfileActivity::class.java){intent ->
                            if (feed.userId == ContextStore.userId){
                                intent.putExtra("isCurrentUser", true)
                            }else{
                                intent.putExtra("userId", feed.userId)
                            }
                        }
                    })
                    if (FeedType.valueOf(feedType) == (FeedType.IMAGE)){

                        // Set only here, so the pager and scroll listener are attached once for
                        // image posts.
                        isLoadedFirstTime = true
                        val imageRecyclerView = findViewById<RecyclerView>(R.id.feed_image_recycler_view)
                        mDotLayout = findViewById(R.id.dots_layout)
                        // Snaps to one image per swipe, so after a swipe the first visible
                        // position is the image shown.
                        val snapHelper : SnapHelper = PagerSnapHelper()
                        snapHelper.attachToRecyclerView(imageRecyclerView)

                        val images = feed.feedImages

                        val adapter = FeedImageAdapter(this@FeedActivity, images)
                        val horizontalLayoutManager = LinearLayoutManager(this@FeedActivity, LinearLayoutManager.HORIZONTAL, false)
                        imageRecyclerView?.layoutManager = horizontalLayoutManager
                        imageRecyclerView?.adapter = adapter

                        // A single image gets no dots.
                        if (feed.feedImages.size > 1){
                            addDotIndicator(0, feed.feedImages.size)
                        }

                        imageRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                super.onScrolled(recyclerView, dx, dy)
                            }

                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                super.onScrollStateChanged(recyclerView, newState)

                                when (newState) {
                                    RecyclerView.SCROLL_STATE_DRAGGING -> {

                                    }
                                    // The position is read only when scrolling settles. Example
                                    // with three images: a swipe from 0 to 1 dims dot 0 and
                                    // highlights dot 1.
                                    RecyclerView.SCROLL_STATE_IDLE -> {

                                        val position = horizontalLayoutManager.findFirstVisibleItemPosition()

                                        if (feed.feedImages.size > 1){
                                            addDotIndicator(position, feed.feedImages.size)
                                            LOG("position: $position")
                                        }

                                    }
                                    else -> {

                                    }
                                }
                            }
                        })
                    }

                }
            }
        })

        commentsPostButton.setOnClickListener {
            // Only an empty field is rejected. Text made only of spaces is still posted.
            if ((commentText.text.length == 0)){
                showConfirmation(this@FeedActivity, "Please enter a comment")
            }else{
                val newComment = Comment()
                newComment.timestamp = Calendar.getInstance().timeInMillis


                newComment.text = commentText.text.toString()
                newComment.userId = FirebaseAuth().authId()

                // Appended to the shared list before the whole list is sent. The next LiveData
                // emission then refills it from the stored post.
                comments.add(newComment)
                commentText.setText("")
                feedViewModel.updateComments(FeedRepo.feedPath(), feedId, comments)
                // The notification goes to the post owner's path, read from the feed field loaded
                // by the observer.
                notificationViewModel.updateCommentNotification(NotificationRepo.userNotificationPath(feed.userId), feedId, feed.feedType.toString(), newComment)
            }
        }



    }


    /**
     * Builds size dots on its first call, then moves the highlight from lastPosition to position.
     * Example: size 3, then position 2. The first call creates three dots, dims dot lastPosition,
     * highlights dot 2 and stores 2. The caller must keep position within 0 until size.
     */
    fun addDotIndicator(position : Int, size :Int){

        if (setUpDots){
            mDots = (0 until size).map {
                val dot = TextView(this)
                // The HTML bullet entity, rendered as a dot character.
                dot.text = Html.fromHtml("&#8226;");
                dot.textSize = 35F;
                dot.setTextColor(resources.getColor(R.color.colorTransparentWhite));

                mDotLayout?.addView(dot)
                dot
            }
            setUpDots = false;
        }

        // Guards the indexing when the dots were built with size 0.
        if (mDots.isNotEmpty()){
            mDots[lastPosition].setTextColor(resources.getColor(R.color.colorTransparentWhite))
            mDots[position].setTextColor(resources.getColor(R.color.colorAccent))
            lastPosition = position

        }
    }
}
