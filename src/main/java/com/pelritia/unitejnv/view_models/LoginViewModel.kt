/*
 * Runs Google sign-in and then Firebase authentication with the Google account. googleSignIn
 * builds the client and starts the account picker with RC_SIGN_IN. The hosting activity must give
 * the returned task to handleSignInResult, which passes the account to firebaseAuthWithGoogle.
 * That method turns the account's ID token into a Firebase credential and signs in. Each outcome
 * comes back as an AppResult, and failures carry a message ready to show the user.
 * googleLoginInProgress stops a second picker from starting while one is already open.
 */
package com.pelritia.unitejnv.view_models

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.utils.LOG

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LoginViewModel : ViewModel() {

    /**
     * This is the request code the picker's result arrives with, so the activity can tell this
     * result apart from others.
     */
    val RC_SIGN_IN: Int = 11

    var mGoogleSignInClient: GoogleSignInClient? = null
    var googleLoginInProgress = false

    fun googleSignIn(activity: AppCompatActivity) {
        // Prevents a second sign-in screen while one is active; LoginActivity clears the flag once
        // the sign-in result is handled, whether it succeeded or not.
        if (googleLoginInProgress) return
        googleLoginInProgress = true
        // The client is rebuilt on every sign-in attempt, so it always uses the activity passed
        // in.
        initGoogleSignIn(activity)
        val signInIntent = mGoogleSignInClient?.getSignInIntent()
        // Signing out of the previously chosen Google account makes the picker ask for an account
        // again instead of silently reusing the last one.
        mGoogleSignInClient?.signOut()
        activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun initGoogleSignIn(activity: AppCompatActivity) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
    }

    /**
     * getResult throws ApiException when the Google sign-in task failed, so each Google-side
     * failure ends up in the catch block with its status code.
     */
    suspend fun handleSignInResult(completedTask: Task<GoogleSignInAccount>): AppResult<Unit> {
        try {
            val account =
                completedTask.getResult(ApiException::class.java)
            return firebaseAuthWithGoogle(account!!)
        } catch (e: ApiException) {
            // Status 12500 gets its own message. Every other status code gets the generic retry
            // message.
            if (e.statusCode == 12500) {
                return AppResult.failed("Google play services out of date")
            } else {
                return AppResult.failed("Error while logging in. Please try again")
            }
        }
    }

    /**
     * suspendCoroutine suspends until the Firebase task calls back, and exactly one of the two
     * listeners resumes it. Only the success path clears googleLoginInProgress here.
     */
    suspend fun firebaseAuthWithGoogle(account: GoogleSignInAccount) = suspendCoroutine<AppResult<Unit>> { cont->
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        val task = FirebaseAuth.getInstance().signInWithCredential(credential)
        task.addOnSuccessListener {
            googleLoginInProgress = false
            cont.resume(AppResult.success(Unit))
        }
        task.addOnFailureListener{
            LOG("login-activity" + it.message)
            cont.resume(AppResult.failed("Error while logging in. Please try again"))
        }
    }
}
