package com.pelritia.unitejnv.common.firebase

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.FirebaseApp

/**
 * The signed-in account as the app sees it, over Firebase Auth. Each call reads the current user,
 * so a new instance is cheap and always up to date.
 */
class FirebaseAuth {
    private val auth = com.google.firebase.auth.FirebaseAuth.getInstance()

    fun isLoggedIn(): Boolean = auth.currentUser != null

    /**
     * "" when nobody is signed in.
     */
    fun authId(): String = auth.currentUser?.uid ?: ""

    fun userEmail(): String? = auth.currentUser?.email

    /**
     * "" when the account has no photo.
     */
    fun photoUrl(): String = auth.currentUser?.photoUrl?.toString() ?: ""

    /**
     * Signs out of Firebase and of the Google account, so the next sign-in offers the account
     * picker again.
     */
    fun logout() {
        auth.signOut()
        GoogleSignIn.getClient(
            FirebaseApp.getInstance().applicationContext,
            GoogleSignInOptions.DEFAULT_SIGN_IN
        ).signOut()
    }
}
