/*
 * Routes the user on launch. Without a login it opens LoginActivity. Otherwise it runs post-login
 * setup, reloads the current user off the main thread, then opens either sign-up or the main
 * screen and forwards the launch extras to the main screen.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelritia.unitejnv.App
import com.pelritia.unitejnv.MainActivity
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadingActivity : AppCompatActivity() {

    /**
     * The repo instance is fetched on first use, not at construction.
     */
    private val userRepo: UserRepo by lazy {UserRepo.getInstance()}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_loading)
        if (!FirebaseAuth().isLoggedIn()) {
            LOG("loading_activity user not logged in")
            RouterHelper.launchActivity(this, LoginActivity::class.java, true)
        } else {
            // Runs on Main so the toast and activity launches happen on the UI thread. Only the
            // user fetch moves to IO.
            GlobalScope.launch(Dispatchers.Main) {
                LOG("loading_activity loading user")
                App.postLogin()
                val loadSuccess = withContext(Dispatchers.IO) {
                    // With cache=false the user is fetched fresh, and the load counts as
                    // successful only when a user comes back.
                    userRepo.getCurrentUser(cache = false) != null
                }
                // Routing still goes ahead after a failed load if needsSignUp is set, so sign-up
                // can open without a user record.
                if (loadSuccess || ContextStore.needsSignUp) {
                    preDispatchChecks()
                    dispatch()
                } else {
                    Toast.makeText(this@LoadingActivity, "Something went wrong, please try again", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    suspend fun preDispatchChecks() {
        LOG("loading_activity doing pre dispatch checks")
        // The token upload is started and not awaited, so dispatch runs right away without its
        // result.
        GlobalScope.launch(Dispatchers.IO) {
            userRepo.addRegistrationToken(this@LoadingActivity)
        }
    }


    fun dispatch() {
        if (ContextStore.needsSignUp) {
            LOG("loading_activity needs signup")
            RouterHelper.launchActivity(this@LoadingActivity, NewUserSignUpActivity::class.java, true)
        } else {
            val extras = intent.extras
            // Forward the launch extras to the main screen
            RouterHelper.launchActivity(this@LoadingActivity, MainActivity::class.java, true) { launchIntent ->
                if (extras != null) {
                    // Each value is read with getString, so non-string extras are forwarded as
                    // null.
                    extras.keySet()?.forEach {
                        LOG("Loading activity $it ${extras.getString(it)}")
                        launchIntent.putExtra(it, extras.getString(it))
                    }
                }
            }
        }
    }
}
