/*
 * Screen for composing a feed post. The user picks a category and a type from dropdowns, may
 * attach several images or one video, and saves from the toolbar, which validates the choices and
 * hands a FeedData to FeedViewModel. Picker results arrive in onActivityResult, which fills
 * feedImages or feedVideo. An image pick clears the video and a video pick clears the images.
 * Images show in a horizontal, one-page-at-a-time list with dot indicators kept in step by
 * addDotIndicator. ContextStore.processing is shared state: it makes the save item ignore taps
 * while a save is under way.
 */
package com.pelritia.unitejnv.activities

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.util.Size
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.FeedImageAdapter
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedType
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.helpers.MediaHelper
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.helpers.showHelpDialog
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.FeedVideo
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.IMAGE_PICKER
import com.pelritia.unitejnv.utils.VIDEO_PICKER
import com.pelritia.unitejnv.utils.startIntentForPhotoPicker
import com.pelritia.unitejnv.utils.startIntentForVideoPicker
import com.pelritia.unitejnv.view_models.FeedViewModel
import com.zhihu.matisse.Matisse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class NewPostActivity : AppCompatActivity() {
    private var feedImageAdapter: FeedImageAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Picked images. The same list is given to FeedImageAdapter and later set on the saved feed,
     * and it is cleared whenever a new image or video pick arrives.
     */
    private val feedImages: MutableList<FeedImage> = mutableListOf()
    /**
     * Index of the currently highlighted dot. A new image pick resets it to 0 so it stays inside
     * the freshly built mDots.
     */
    private var lastPosition: Int = 0
    private var mDots: List<TextView> = ArrayList()
    private var mDotLayout: LinearLayout? = null
    /**
     * When true, the next addDotIndicator call builds one dot per image. It is set false after
     * building and true again on each multi-image pick.
     */
    private var setUpDots: Boolean = true
    /**
     * Non-null only after an accepted video pick. An image pick sets it back to null.
     */
    private var feedVideo: FeedVideo? = null
    /**
     * Stays null until a dropdown item is chosen, and the save item refuses to post while category
     * or type is null.
     */
    private var category: Category? = null
    private var type: Type? = null

    private val userRepo: UserRepo by lazy { UserRepo.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_new_post)
        findViewById<Toolbar>(R.id.toolbar).let {
            setSupportActionBar(it)
        }
        supportActionBar?.title = "Create Post"
        val categoryFrame = findViewById<TextInputLayout>(R.id.feed_category)
        val typeFrame =
            findViewById<TextInputLayout>(R.id.feed_type)
        val categorySpinner =
            findViewById<AutoCompleteTextView>(R.id.feed_category_spinner)
        val typeSpinner =
            findViewById<AutoCompleteTextView>(R.id.feed_type_spinner)
        recyclerView =
            findViewById(R.id.feed_image_recycler_view)
        mDotLayout = findViewById(R.id.dots_layout)
        // Snapping makes the horizontal list settle on exactly one image, so the first visible
        // position is the page being shown.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)
        feedImageAdapter =
            FeedImageAdapter(
                this,
                feedImages
            )
        val layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = feedImageAdapter
        // Only the idle state does anything. When scrolling settles, the highlight moves to the
        // first visible image, and only with more than one image, matching when dots are built.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val position = layoutManager.findFirstVisibleItemPosition()
                    if (feedImages.size > 1) {
                        addDotIndicator(position)
                    }
                }
            }
        })
        // The dropdowns and both picker buttons are wired only when userRepo.get() returns a user;
        // otherwise they get no listeners.
        userRepo.get()?.let { user ->
            val categoryList =
                mutableListOf<Category>()
            // Category order is POST, then ANNOUNCEMENT only for users whose status contains
            // ADMIN, then HELP; a non-admin therefore sees two entries.
            categoryList.add(Category.POST)
            if (user.userStatus.contains(UserStatus.ADMIN)) {
                categoryList.add(Category.ANNOUNCEMENT)
            }
            categoryList.add(Category.HELP)
            val categoryAdapter =
                ArrayAdapter(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    categoryList
                )
            categorySpinner.setAdapter(categoryAdapter)
            // Turning off touch focus keeps the keyboard away, so the value can only come from the
            // dropdown.
            categorySpinner.isFocusableInTouchMode = false
            // The adapter holds Category items, so the cast matches. Choosing HELP shows the rules
            // dialog every time it is picked.
            categorySpinner.onItemClickListener =
                AdapterView.OnItemClickListener { parent, _, position, _ ->
                    category = parent.getItemAtPosition(position) as Category
                    if (category == Category.HELP) {
                        showHelpDialog(
                            this,
                            mutableListOf(
                                "HELP category rules",
                                "Don't post unnecessary things on HELP category",
                                "If detect spam, then your access for HELP category will be disable"
                            )
                        )
                    }
                }
            // Tapping the surrounding frame opens the dropdown as well.
            categoryFrame.setOnClickListener {
                categorySpinner.showDropDown()
            }
            // The type list is the same for every user.
            val typeList = mutableListOf<Type>()
            typeList.add(Type.PUBLIC)
            typeList.add(Type.STATE)
            typeList.add(Type.JNV)
            val typeAdapter =
                ArrayAdapter(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    typeList
                )
            typeSpinner.setAdapter(typeAdapter)
            typeSpinner.isFocusableInTouchMode = false
            typeSpinner.onItemClickListener =
                AdapterView.OnItemClickListener { parent, _, position, _ ->
                    type = parent.getItemAtPosition(position) as Type
                }
            typeFrame.setOnClickListener {
                typeSpinner.showDropDown()
            }
            val selectPhoto =
                findViewById<FloatingActionButton>(R.id.floating_action_select_photo)
            val selectVideo =
                findViewById<FloatingActionButton>(R.id.floating_action_select_video)
            // onActivityResult handles the results of both pickers.
            selectPhoto.setOnClickListener {
                startIntentForPhotoPicker(10)
            }
            selectVideo.setOnClickListener {
                startIntentForVideoPicker()
            }
        }
    }

    /**
     * Inflates app_menu and attaches the save listener each time the menu is prepared. Every path
     * of the listener returns true, so the click is always consumed.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        menu?.findItem(R.id.app_menu_save)?.let { item ->
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            item.setOnMenuItemClickListener {
                when {
                    // While processing is true, taps are ignored. It is set before validation and
                    // reset on every failed check or when there is no user; on the success path
                    // this method leaves it true.
                    ContextStore.processing -> true
                    else -> {
                        ContextStore.processing = true
                        userRepo.get()?.let { user ->
                            when {
                                // Checks run in order: category, HELP ban, type. The first failure
                                // shows a message, clears the flag and returns.
                                category == null -> {
                                    showConfirmation(this, "Please choose a category")
                                    ContextStore.processing = false
                                    return@setOnMenuItemClickListener true
                                }
                                // A user whose status contains DISABLE_HELP_FEED may still post in
                                // other categories, only not in HELP.
                                category == Category.HELP && user.userStatus.contains(
                                    UserStatus.DISABLE_HELP_FEED
                                ) -> {
                                    showConfirmation(
                                        this,
                                        "Your access to post in HELP section is disable due to violation of our Term and Conditions"
                                    )
                                    ContextStore.processing = false
                                    return@setOnMenuItemClickListener true
                                }
                                type == null -> {
                                    showConfirmation(this, "Please choose a type")
                                    ContextStore.processing = false
                                    return@setOnMenuItemClickListener true
                                }
                                else -> {
                                    // The view model is scoped to this activity.
                                    val model =
                                        ViewModelProviders.of(this).get(
                                            FeedViewModel::class.java
                                        )
                                    val text =
                                        findViewById<TextInputEditText>(
                                            R.id.feed_edit_text
                                        )
                                    val feedData =
                                        FeedData()
                                    feedData.feed.userId =
                                        FirebaseAuth().authId()
                                    // Text is set only when the field is non-empty, so an empty
                                    // field leaves feed.text at its FeedData default.
                                    if (text.text.isNullOrEmpty().not()) {
                                        feedData.feed.text = text.text.toString()
                                    }
                                    // Images take precedence and the video is attached only when
                                    // there are none. Because the two picks clear each other, at
                                    // most one is present anyway.
                                    if (feedImages.size > 0) {
                                        feedData.feed.feedImages = feedImages
                                        feedData.feed.feedType =
                                            FeedType.IMAGE
                                    } else {
                                        if (feedVideo != null) {
                                            feedData.feed.videoUrl = feedVideo
                                            feedData.feed.feedType =
                                                FeedType.VIDEO
                                        }
                                    }

                                    // The checks above returned when either value was null, so
                                    // these assertions hold.
                                    feedData.feed.category = category!!
                                    feedData.feed.type = type!!
                                    // State and JNV come from the user's profile, not from the
                                    // form.
                                    feedData.feed.feedState = user.state
                                    feedData.feed.feedJNV = user.jnv

                                    // A post needs text, or images, or a video. The first two
                                    // branches are intentionally empty and let saving continue;
                                    // for example, no text and no attachment gives "Field cannot
                                    // be blank".
                                    when {
                                        feedData.feed.text.isNullOrEmpty().not() -> {
                                        }
                                        ((feedData.feed.feedImages.isNullOrEmpty()
                                                .not())
                                                or (feedData.feed.videoUrl != null)
                                                ) -> {
                                        }
                                        else -> {
                                            showConfirmation(this, "Field cannot be blank")
                                            ContextStore.processing = false
                                            return@setOnMenuItemClickListener true
                                        }
                                    }
                                    // Video posts go through pushVideoFeedToFirestore and
                                    // everything else through pushFeedToFirestore, both to the
                                    // path from FeedRepo.feedPath().
                                    when (feedVideo != null) {
                                        true ->
                                            model.pushVideoFeedToFirestore(
                                                this,
                                                FeedRepo.feedPath(),
                                                feedData
                                            )
                                        else ->
                                            model.pushFeedToFirestore(
                                                this,
                                                FeedRepo.feedPath(),
                                                feedData
                                            )
                                    }
                                    true
                                }
                            }
                        } ?: run { ContextStore.processing = false }
                        true
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Acts only on RESULT_OK from the image or video picker. Any other result goes straight to
     * super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            (requestCode == IMAGE_PICKER) and (resultCode == AppCompatActivity.RESULT_OK) -> {
                // Matisse returns the picked items as a list of file paths.
                val pathResult = Matisse.obtainPathResult(data)
                // A new image pick replaces earlier images and any video. It hides the video
                // preview and shows the list and the dot row again.
                feedImages.clear()
                feedVideo = null
                // Old dots are removed here, and new ones are built below only if there is more
                // than one image.
                mDotLayout?.removeAllViews()
                findViewById<RelativeLayout>(R.id.feed_video_layout).visibility =
                    View.GONE
                recyclerView?.visibility = View.VISIBLE
                mDotLayout?.visibility = View.VISIBLE
                pathResult.forEach { path ->
                    val feedImage =
                        FeedImage(
                            localUrl = path
                        )
                    // Each image is passed to pushToLocalStorage before it is added to the list.
                    feedImage.pushToLocalStorage(this)
                    feedImages.add(feedImage)
                }
                feedImageAdapter?.notifyDataSetChanged()
                // setUpDots is re-armed and mDots emptied so that addDotIndicator(0) builds a
                // fresh dot per image and highlights the first. A single image gets no dots.
                if (feedImages.size > 1) {
                    setUpDots = true
                    mDots = ArrayList()
                    lastPosition = 0
                    addDotIndicator(0)
                }
            }
            (resultCode == AppCompatActivity.RESULT_OK) and (requestCode == VIDEO_PICKER) -> {
                // A video pick clears the images and hides the list and dots before the video is
                // checked.
                val pathResult = Matisse.obtainPathResult(data)
                feedImages.clear()
                recyclerView?.visibility = View.GONE
                feedImageAdapter?.notifyDataSetChanged()
                mDotLayout?.visibility = View.GONE
                // A video the player cannot open is refused; the player is released once its
                // duration is read.
                val mp =
                    MediaPlayer.create(this, Uri.parse(pathResult[0]))
                        ?: return showConfirmation(this, "This video cannot be played")
                // Only the first picked path is used.
                val duration: Int = mp.duration
                mp.release()
                // Integer division floors to whole seconds. For example, 600,999 ms gives 600 s
                // and is accepted, while 601,000 ms gives 601 s and is refused.
                val seconds: Int = duration / 1000
                if (seconds > 600) {
                    showConfirmation(this, "Video duration is more then 10 minute. You can upload a video of less then 10 minute")
                    return
                } else {
                    // The accepted video becomes feedVideo and is passed to pushToLocalStorage,
                    // and its preview layout is shown.
                    feedVideo =
                        FeedVideo(
                            localUrl = pathResult[0]
                        )
                    feedVideo?.pushToLocalStorage(this)
                    val thumbnailView =
                        findViewById<ImageView>(R.id.feed_video_thumbnail)
                    findViewById<RelativeLayout>(R.id.feed_video_layout).visibility =
                        View.VISIBLE
                    val file =
                        File(pathResult[0])
                    // The trash folder is emptied first, then the thumbnail is written there under
                    // a fixed name, so each video pick overwrites the previous thumbnail.
                    MediaHelper.emptyTrash()
                    val imageName = ContextStore.STORAGE_PATH + "/trash/video_thumbnail.png"
                    // The stream is opened once here and closed in whichever branch runs, after
                    // compressing.
                    val out = FileOutputStream(imageName)
                    when {
                        // From Android Q, the File and Size overload is used. It throws for a
                        // video it cannot read, which leaves the thumbnail file empty.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                            try { ThumbnailUtils.createVideoThumbnail(
                                file,
                                Size(600, 600),
                                null
                            ) } catch (e: IOException) { null }.let { bitmap ->
                                thumbnailView.setImageBitmap(bitmap)
                                // JPEG quality is 20 on this path, against 50 on older versions,
                                // and nothing is written when the bitmap is null.
                                bitmap?.compress(
                                    Bitmap.CompressFormat.JPEG,
                                    20,
                                    out
                                )
                                out.close()
                            }
                        }
                        else -> {
                            // Before Android Q the path-based overload with MINI_KIND is used.
                            ThumbnailUtils.createVideoThumbnail(
                                pathResult[0],
                                MediaStore.Images.Thumbnails.MINI_KIND
                            ).let { bitmap ->
                                thumbnailView.setImageBitmap(bitmap)
                                bitmap?.compress(
                                    Bitmap.CompressFormat.JPEG,
                                    50,
                                    out
                                )
                                out.close()
                            }
                        }
                    }
                    // On every version the thumbnail is registered as a FeedImage pointing at the
                    // file just written.
                    feedVideo?.let {
                        it.thumbnailImage =
                            FeedImage(
                                localUrl = imageName
                            )
                        it.thumbnailImage?.pushToLocalStorage(this)
                    }
                }
            }
        }
        // super is called after either branch, and also for results this method ignores.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the dots once per image set, then moves the highlight: the previously highlighted dot
     * goes back to transparent white, the dot at position turns accent, and lastPosition is
     * updated. For example, with three images and position 2 after a scroll, dot 0 dims, dot 2
     * lights and lastPosition becomes 2.
     */
    private fun addDotIndicator(position: Int) {
        if (setUpDots) {
            val dots = mutableListOf<TextView>()
            // One dot is added per image, so mDots indexes line up with adapter positions.
            for (i in 0 until feedImages.size) {
                val tv = TextView(this@NewPostActivity)
                // The HTML entity renders as a bullet character.
                tv.text = Html.fromHtml("&#8226;")
                tv.textSize = 35f
                tv.setTextColor(
                    resources.getColor(R.color.colorTransparentWhite)
                )
                mDotLayout?.addView(tv)
                dots.add(tv)
            }
            mDots = dots
            setUpDots = false
        }
        // The guard skips recoloring when no dots exist.
        if (mDots.isNotEmpty()) {
            mDots[lastPosition].setTextColor(
                resources.getColor(R.color.colorTransparentWhite)
            )
            mDots[position].setTextColor(
                resources.getColor(R.color.colorAccent)
            )
            lastPosition = position
        }
    }
}
