/*
 * Runs an intro slider with a row of dot indicators, then swaps it for a login image and a Google
 * sign-in button once Next is tapped on the last slide. onCreate wires the pager, the dots and
 * both buttons. Page changes go through onPageSelected, which recolours the dots via
 * addDotIndicator and sets the isOnLastPage flag that the Next handler checks. Sign-in starts in
 * LoginViewModel, and results whose request code matches its RC_SIGN_IN are handled in
 * onActivityResult inside a main-thread coroutine that shows a spinner, then opens LoadingActivity
 * or shows a toast.
 */
package com.pelritia.unitejnv.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.SignInButton
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.SliderAdapter
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.LOG
import com.pelritia.unitejnv.view_models.LoginViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private var mSignInButton: SignInButton? = null
    private var mLoginViewModel: LoginViewModel? = null
    private var mNextButton: Button? = null
    private var mSlideViewPager: ViewPager? = null
    private var mDotLayout: LinearLayout? = null
    /**
     * Holds the four dot views. It is filled on the first addDotIndicator call and reused after
     * that.
     */
    private var mDots: MutableList<TextView>? = null
    /**
     * Guards one-time creation of the dots, so repeated page changes never add more views to
     * mDotLayout.
     */
    private var setUpDots: Boolean = true
    /**
     * Index of the dot that is currently highlighted, so the next call can reset it to the dim
     * colour.
     */
    private var lastPosition: Int = 0
    private var isOnLastPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)

        setContentView(R.layout.activity_login)

        mSignInButton = findViewById(R.id.signin_button)
        mLoginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

        val imageView = findViewById<ImageView>(R.id.login_image)
        mSlideViewPager = findViewById(R.id.slide_view_pager)
        mDotLayout = findViewById(R.id.dots_layout)
        mNextButton = findViewById(R.id.next_button)

        // Animations
        val animation = AnimationUtils.loadAnimation(
            this@LoginActivity,
            R.anim.frombottom
        )

        // Animations
        val bottom = AnimationUtils.loadAnimation(
            this@LoginActivity,
            R.anim.bottom
        )

        // Animations
        val top = AnimationUtils.loadAnimation(
            this@LoginActivity,
            R.anim.top
        )

        // Get the height of screen
        val height = (this@LoginActivity.resources.displayMetrics.heightPixels / 1.3).toFloat()

        // Reference ImageView
        val slideText = findViewById<TextView>(R.id.slide_text)
        val slideMainImage = findViewById<ImageView>(R.id.slide_main_image)
        slideMainImage.setImageResource(R.drawable.slider_background)

        // Slide the background image upwards
        val animate = slideMainImage.animate().translationY(-height)
        // The animator starts on a later frame, so setting the 800 ms duration after translationY
        // still takes effect. The image moves up by heightPixels / 1.3, e.g. 2600 / 1.3 = 2000 px.
        animate.duration = 800

        slideText.startAnimation(animation)

        val sliderAdapter = SliderAdapter(this)
        mSlideViewPager?.adapter = sliderAdapter
        // Reuses the same from-bottom animation object already started on slideText.
        mSlideViewPager?.animation = animation

        // The pager does not call onPageSelected for the first page, so the dots are built and dot
        // 0 is highlighted here.
        addDotIndicator(0)

        mSignInButton?.setOnClickListener {
            mLoginViewModel?.googleSignIn(this)
        }

        mSlideViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                addDotIndicator(position)
                // isOnLastPage is true only while page 3 is selected. The Next click handler
                // ignores taps otherwise, and paging back clears it.
                isOnLastPage = if (position == 3) {
                    mNextButton?.visibility = View.VISIBLE
                    true
                } else {
                    false
                }

                // Next is hidden on page 0 and on middle pages and is shown only on the last index
                // (3 with four dots). It is left enabled in every branch.
                if (position == 0) {
                    mNextButton?.isEnabled = true
                    mNextButton?.visibility = View.INVISIBLE
                } else if (position == mDots!!.size - 1) {
                    mNextButton?.isEnabled = true
                    mNextButton?.visibility = View.VISIBLE
                } else {
                    mNextButton?.isEnabled = true
                    mNextButton?.visibility = View.INVISIBLE
                }

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        mNextButton?.setOnClickListener {

            // Only react once the last slide has been reached
            if (isOnLastPage) {

                // Hide the slider and its controls
                mSlideViewPager?.visibility = View.GONE
                mNextButton?.visibility = View.GONE
                mDotLayout?.visibility = View.GONE
                slideMainImage.visibility = View.GONE
                slideText.visibility = View.GONE

                // Show the login image
                imageView.visibility = View.VISIBLE

                // Show the sign in button
                mSignInButton?.visibility = View.VISIBLE

                // Animate the sign in button from the bottom
                mSignInButton?.animation = bottom

                // Animate the login image from the top
                imageView.animation = top
            }
        }
    }

    /**
     * Moves the highlight from lastPosition to currentPosition. For example, going from page 1 to
     * page 2 resets dot 1 to transparent white, colours dot 2 with colorPrimary and stores 2.
     * currentPosition must be between 0 and 3, or indexing throws.
     */
    private fun addDotIndicator(currentPosition: Int) {
        if (setUpDots) {
            mDots = mutableListOf<TextView>()
            repeat(4) {
                val dot = TextView(this).apply {
                    text = Html.fromHtml("&#8226;")
                    textSize = 35f
                    setTextColor(
                        resources.getColor(
                            R.color.colorTransparentWhite
                        )
                    )
                }
                mDotLayout?.addView(dot)
                mDots?.add(dot)
            }
            // Cleared so later calls skip creation and only recolour.
            setUpDots = false
        }
        // Resetting the old dot before colouring the new one means that when both indices are
        // equal, the dot still ends up highlighted.
        if (mDots!!.isNotEmpty()) {
            mDots!![lastPosition].setTextColor(
                resources.getColor(
                    R.color.colorTransparentWhite
                )
            )
            mDots!![currentPosition].setTextColor(
                resources.getColor(
                    R.color.colorPrimary
                )
            )
            lastPosition = currentPosition
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only sign-in results are handled. Every request still falls through to
        // super.onActivityResult below.
        if (mLoginViewModel != null && requestCode == mLoginViewModel?.RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            // Uses the main dispatcher because the block shows and hides views while it waits for
            // the view model's result.
            GlobalScope.launch(Dispatchers.Main) {
                val progressBar = findViewById<SpinKitView>(R.id.login_progress_bar)
                progressBar.visibility = View.VISIBLE

                // If the view model or its result is null, the coroutine returns here, leaving the
                // spinner visible and googleLoginInProgress unchanged.
                val authResult = mLoginViewModel?.handleSignInResult(task) ?: return@launch

                if (authResult.isSuccess) {
                    LOG("signup-google_success")
                    RouterHelper.launchActivity(this@LoginActivity, LoadingActivity::class.java, true)
                } else if (authResult.message != null) {
                    LOG("signup-google_failed")
                    Toast.makeText(this@LoginActivity, "SignIn Failed", Toast.LENGTH_LONG).show()
                }

                progressBar.visibility = View.GONE
                // Cleared after both success and reported failure, once the spinner is hidden.
                mLoginViewModel?.googleLoginInProgress = false
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
