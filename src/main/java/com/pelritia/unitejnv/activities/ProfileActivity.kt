/*
 * Shows a user's profile, either the signed-in user's or another user's picked by an intent extra,
 * and lets the owner change their cover and profile pictures. onCreate decides whose profile to
 * load, binds the views, then observes the user from UserViewModel. Only the first emission is
 * drawn: the header always, and the detail section only when the viewer passes the visibility
 * check. Picked images come back through onActivityResult, which saves them locally, sets them on
 * the cached signed-in user from UserRepo and asks the view model to upload them. onRestart sends
 * the app to LoadingActivity when no user was ever loaded.
 */
package com.pelritia.unitejnv.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.UserJNVsAdapter
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.enums.ImageUploadOption
import com.pelritia.unitejnv.enums.ProfileVisibility
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.helpers.showFullSizeImage
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.PROFILE_IMAGE_PICKER
import com.pelritia.unitejnv.utils.TIMELINE_IMAGE_PICKER
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.startIntentForPhotoPicker
import com.pelritia.unitejnv.utils.toProfileDate
import com.pelritia.unitejnv.view_models.UserViewModel
import com.zhihu.matisse.Matisse

class ProfileActivity : AppCompatActivity() {

    /**
     * True only when the intent carries isCurrentUser set to true; when false, the edit controls
     * and "my posts" card are hidden and the chat button is shown.
     */
    private var isCurrentUser: Boolean = false
    /**
     * Set by the first observer emission and null until then; while null, the chat button does
     * nothing and onRestart reroutes to LoadingActivity.
     */
    private var user:User? = null
    private val userRepo: UserRepo by lazy { UserRepo.getInstance() }
    /**
     * Makes the observer draw only the first emitted user, so later emissions from the same
     * LiveData leave the screen as it is.
     */
    private var isObserved = false
    /**
     * Stays "" whenever the isCurrentUser extra is present, because userId is read only in the
     * else branch.
     */
    private var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so the inflated layout uses it.
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_profile)

        // The branch depends on whether the extra exists, not on its value, so an isCurrentUser
        // extra of false also skips reading userId.
        if(intent.hasExtra("isCurrentUser")) {
            isCurrentUser = intent.getBooleanExtra("isCurrentUser", false)
        } else {
            userId = intent.getStringExtra("userId") ?: ""
        }

        val scrollView = findViewById<NestedScrollView>(R.id.scrollView)
        val profileRecyclerView = findViewById<RecyclerView>(R.id.profile_recycler_view)
        val profileImageView = findViewById<SimpleDraweeView>(R.id.profileImageView)
        val timelineImageView = findViewById<SimpleDraweeView>(R.id.timelineImageView)
        val profileUserName = findViewById<TextView>(R.id.profile_user_name)
        val profileUserStateName = findViewById<TextView>(R.id.profile_user_state_name)
        val profileUserJnvName = findViewById<TextView>(R.id.profile_user_jnv_name)
        val myPostCardView = findViewById<CardView>(R.id.my_post_card_view)
        val editTimelineImage = findViewById<ImageView>(R.id.edit_timeline_image)
        val editProfileImage = findViewById<ImageView>(R.id.edit_profile_image)
        val editProfileDetails = findViewById<ImageView>(R.id.edit_profile_details)

        val currentCityLayout = findViewById<ConstraintLayout>(R.id.currentCityLayout)
        val homeTownLayout = findViewById<ConstraintLayout>(R.id.homeTownLayout)
        val dobLayout = findViewById<ConstraintLayout>(R.id.dobLayout)

        val currentJnvIcon = findViewById<ImageView>(R.id.profile_item_icon1)
        val currentJnvText = findViewById<TextView>(R.id.profile_item_text1)
        val currentCityIcon = findViewById<ImageView>(R.id.profile_item_icon2)
        val currentCityText = findViewById<TextView>(R.id.profile_item_text2)
        val homeTownIcon = findViewById<ImageView>(R.id.profile_item_icon3)
        val homeTownText = findViewById<TextView>(R.id.profile_item_text3)
        val dobIcon = findViewById<ImageView>(R.id.profile_item_icon4)
        val dobText = findViewById<TextView>(R.id.profile_item_text4)

        val joinOnIcon = findViewById<ImageView>(R.id.profile_item_icon5)
        val joinOnText = findViewById<TextView>(R.id.profile_item_text5)

        // The picker constant is the request code, which onActivityResult uses to tell which image
        // to replace.
        editTimelineImage.setOnClickListener {
            startIntentForPhotoPicker(1, TIMELINE_IMAGE_PICKER)
        }

        editProfileImage.setOnClickListener {
            startIntentForPhotoPicker(1, PROFILE_IMAGE_PICKER)
        }

        editProfileDetails.setOnClickListener {
            RouterHelper.launchActivity(this, ProfileEditActivity::class.java)
        }

        // ViewModelProviders gives back the same instance for this activity, so onActivityResult
        // talks to the view model observed here.
        val viewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        viewModel.getUser(isCurrentUser, userId).observe(this, Observer<User> { user ->
            if(!isObserved){
                isObserved = true
                this.user = user
                profileUserName.text = this.user?.name
                profileUserJnvName.text = this.user?.jnv
                profileUserStateName.text = this.user?.state
                // The name, JNV, state and avatar are set before the visibility check, so viewers
                // who fail it still see this header.
                this.user?.profileImage?.let {
                    profileImageView.setFromLocalOrUrl(
                        it,
                        200,
                        200
                    )
                }

                // If no signed-in user is cached in the repo, only the header is filled and the
                // details stay untouched.
                userRepo.get()?.let {me ->
                    // Hide the profile details from viewers outside the chosen visibility scope
                    if(!isCurrentUser && user.profileVisibility == ProfileVisibility.PRIVATE) {
                        // Hiding the scroll view hides every detail, and returning from the
                        // observer lambda skips the cover image, the JNV list and the info rows.
                        scrollView.visibility = View.GONE
                        return@Observer
                    }
                    // Example: STATE visibility with the viewer in state A and the owner in state
                    // B hides the details, while both in A shows them; JNV visibility also needs
                    // the JNV names to match.
                    if(!isCurrentUser && user.profileVisibility == ProfileVisibility.STATE) {
                        if(me.state != user.state) {
                            scrollView.visibility = View.GONE
                            return@Observer
                        }
                    } else if(!isCurrentUser && user.profileVisibility == ProfileVisibility.JNV) {
                        if(me.state != user.state) {
                            scrollView.visibility = View.GONE
                            return@Observer
                        }
                        if(me.state == user.state && me.jnv != user.jnv) {
                            scrollView.visibility = View.GONE
                            return@Observer
                        }
                    }

                    // this.user was assigned from this same emission, so it is the user being
                    // checked.
                    this.user?.timelineImage?.let {
                        timelineImageView.setFromLocalOrUrl(
                            it,
                            600,
                            600
                        )
                    }

                    // With a null or empty list no adapter is attached, so the list stays empty.
                    if(!user.userJNVs.isNullOrEmpty()) {
                        val userJNVsAdapter = UserJNVsAdapter(this, user.userJNVs, false)
                        profileRecyclerView.apply {
                            layoutManager = LinearLayoutManager(this@ProfileActivity)
                            adapter = userJNVsAdapter
                        }
                    }

                    currentJnvIcon.setImageResource(R.drawable.study_icon)
                    joinOnIcon.setImageResource(R.drawable.time_icon)
                    // htmlEncode escapes the user's text before Html.fromHtml, so a value like
                    // "A&B" shows literally and any tags in it appear as text rather than markup.
                    currentJnvText.text =
                        Html.fromHtml(
                            "Went to <b>${TextUtils.htmlEncode(user.jnv)}</b>")
                    // If the timestamp is null, string interpolation inserts the word "null" in
                    // bold.
                    joinOnText.text =
                        Html.fromHtml(
                            "Join on <b>${user.timestamp?.toProfileDate()}</b>")

                    // An empty field never touches its row, so that row keeps the visibility given
                    // by the layout.
                    if(user.dateOfBirth.isNotEmpty()) {
                        dobLayout.visibility = View.VISIBLE
                        dobIcon.setImageResource(R.drawable.dob_icon)
                        dobText.text = Html.fromHtml(
                            "Date of birth <b>${TextUtils.htmlEncode(user.dateOfBirth)}</b>"
                        )
                    }
                    if(user.currentCity.isNotEmpty()) {
                        currentCityLayout.visibility = View.VISIBLE
                        currentCityIcon.setImageResource(R.drawable.current_city_icon)
                        currentCityText.text = Html.fromHtml(
                            "Live in <b>${TextUtils.htmlEncode(user.currentCity)}, India</b>"
                        )
                    }
                    if(user.homeTown.isNotEmpty()) {
                        homeTownLayout.visibility = View.VISIBLE
                        homeTownIcon.setImageResource(R.drawable.location_icon)
                        homeTownText.text = Html.fromHtml(
                            "From <b>${TextUtils.htmlEncode(user.homeTown)}, India</b>"
                        )
                    }
                }
            }
        })

        // The floating button starts a chat with the viewed user, so it is hidden on one's own
        // profile.
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        if(isCurrentUser) {
            fab.visibility = View.GONE
        } else {
            myPostCardView.visibility = View.GONE
            editTimelineImage.visibility = View.GONE
            editProfileImage.visibility = View.GONE
            editProfileDetails.visibility = View.GONE

            fab.setOnClickListener {
                if(user == null) {
                    return@setOnClickListener
                }
                // The shared processing flag stops repeated taps from starting more than one
                // chat-room request; this handler sets it and does not clear it.
                if(ContextStore.processing) {
                    return@setOnClickListener
                }
                ContextStore.processing = true
                val myId = FirebaseAuth().authId()
                // The null check above makes the !! hold, since the observer and this listener
                // both run on the main thread.
                viewModel.createChatRoom(this, myId, user!!.userId)
            }
        }

        myPostCardView.setOnClickListener {
            RouterHelper.launchActivity(this, UserFeedsActivity::class.java)
        }

        // Tapping an image opens it full size, but only once the user has loaded and has that
        // image.
        timelineImageView.setOnClickListener {
            user?.timelineImage?.let {
                showFullSizeImage(this, mutableListOf(it))
            }
        }

        profileImageView.setOnClickListener {
            user?.profileImage?.let {
                showFullSizeImage(this, mutableListOf(it))
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        val viewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        when {
            requestCode == TIMELINE_IMAGE_PICKER && resultCode == RESULT_OK -> {
                // Each picked path becomes a FeedImage saved to local storage, but only the first
                // one is used below.
                val images = Matisse.obtainPathResult(data).map {
                    val feedImage = FeedImage(localUrl = it, imageUploadOption = ImageUploadOption.TIMELINE_IMAGE)
                    feedImage.pushToLocalStorage(this)
                    feedImage
                }
                // Without a cached signed-in user the method returns at once, skipping the update
                // and the super call.
                val user = userRepo.get() ?: return
                // The old image's uid is read before it is replaced, so the storage path names the
                // previous file; uid "abc" gives "images/abc", and a missing image gives
                // "images/null".
                val path = user.timelineImage?.uid
                // The cached user is changed in place before updateUserImage runs, so it already
                // holds the new local image when the call starts.
                user.timelineImage = images[0]
                viewModel.updateUserImage(this, ImageUploadOption.TIMELINE_IMAGE, "images/$path")
                val timelineImage: SimpleDraweeView = findViewById(R.id.timelineImageView)
                // The new picture is shown right away from its local file, without waiting for the
                // upload.
                timelineImage.setFromLocalOrUrl(images[0], 600, 600)
            }
            requestCode == PROFILE_IMAGE_PICKER && resultCode == RESULT_OK -> {
                val images = Matisse.obtainPathResult(data).map {
                    val feedImage = FeedImage(localUrl = it, imageUploadOption = ImageUploadOption.PROFILE_IMAGE)
                    feedImage.pushToLocalStorage(this)
                    feedImage
                }
                val user = userRepo.get() ?: return
                val path = user.profileImage?.uid
                user.profileImage = images[0]
                // Same steps as the cover image, with the profile image's uid building the storage
                // path.
                viewModel.updateUserImage(this, ImageUploadOption.PROFILE_IMAGE, "images/$path")
                val profileImage: SimpleDraweeView = findViewById(R.id.profileImageView)
                profileImage.setFromLocalOrUrl(images[0], 600, 600)
            }
        }

        // The base class gets the result after the picker branches, for every request code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRestart() {
        super.onRestart()
        // A null user on restart means no user was ever received, so the app goes back through
        // LoadingActivity.
        if(user == null) {
            RouterHelper.launchActivity(this, LoadingActivity::class.java, true)
        }
    }
}
