/*
 * Reads and writes user documents in the Firestore "users" collection through the inherited api.
 * Some calls key the document by the signed-in id from ContextStore and others by an explicit user
 * id. getCurrentUser keeps the signed-in user in cached and sets ContextStore.needsSignUp when
 * that document does not exist. addRegistrationToken waits for the device token in a callback,
 * then pushes it from a separate coroutine.
 */
package com.pelritia.unitejnv.repos

import android.content.Context
import com.google.firebase.firestore.Query
import com.google.firebase.iid.FirebaseInstanceId
import com.pelritia.unitejnv.apis.UserApi
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.FIREBASEKEYS
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirestoreRepo
import com.pelritia.unitejnv.enums.ProfileVisibility
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserRepo: FirestoreRepo<User>(UserApi::getInstance) {
    /**
     * Shared single instance, built through the ::UserRepo constructor reference.
     */
    companion object: Singleton<UserRepo>(::UserRepo) {
        fun collectionPath() = "users"
        /**
         * Always the signed-in user's id, so a later sign-in as another account reaches its own
         * document.
         */
        val documentId: String get() = ContextStore.userId
    }

    /**
     * The target document is always the signed-in user's, whatever user.userId holds.
     */
    suspend fun pushCurrentUsers(user: User) {
        api.postDocumentToFirestore(collectionPath(), UserRepo.documentId, user)
    }

    suspend fun pushUserDetails(user: User) {
        api.postDocumentToFirestore(collectionPath(), user.userId, user)
    }

    suspend fun updateUserLastSeen(lastSeen: Long) {
        api.updateFieldToFirestore(collectionPath(), ContextStore.userId, FIREBASEKEYS.USER.lastSeen, lastSeen)
    }

    suspend fun updateAnyoneCanMessageMe(value: Boolean) {
        api.updateFieldToFirestore(collectionPath(), ContextStore.userId, FIREBASEKEYS.USER.anyoneCanMessageMe, value)
    }

    suspend fun updateProfileVisibility(value: ProfileVisibility) {
        api.updateFieldToFirestore(collectionPath(), ContextStore.userId, FIREBASEKEYS.USER.profileVisibility, value)
    }

    /**
     * Read-modify-write of the whole userStatus list. A missing or unreadable user returns without
     * writing, and the contains check keeps DISABLE_HELP_FEED from being added twice.
     */
    suspend fun updateUserHelpFeedPermission(userId: String) {
        val user = getUser(userId) ?: return
        val status = user.userStatus
        if (!status.contains(UserStatus.DISABLE_HELP_FEED)){
            status.add(UserStatus.DISABLE_HELP_FEED)
        }
        val fields = hashMapOf<String, Any?>(
            FIREBASEKEYS.USER.userStatus to status
        )
        api.updateFieldsToFirestore(collectionPath(), userId, fields)
    }

    suspend fun getCurrentUser(cache: Boolean): User? {
        // With cache true but nothing cached yet, it falls through to a fresh read.
        if (cache && cached != null)  return cached
        val result = api.getDocumentFromFirestore(collectionPath(), UserRepo.documentId, false)
        return if (result.isSuccess) {
            cached = result.value
            result.value
        } else {
            // The user that was cached may be another account's, so it is dropped.
            cached = null
            // A missing document is recognised by comparing the error message with
            // DOES_NOT_EXIST's string form. Any other failure only clears the cache.
            if (result.message != null && result.message == AppResult.Error.DOES_NOT_EXIST.toString()) {
                ContextStore.needsSignUp = true
            }
            null
        }
    }

    suspend fun getUser(userId: String): User? {
        val result = api.getDocumentFromFirestore(collectionPath(), userId, false)
        return if (result.isSuccess) { result.value } else null
    }

    suspend fun updateRegistrationToken(user: User) {
        // A null token means nothing is written. The document is the signed-in user's, not
        // user.userId's.
        val token = user.registrationToken ?: return
        api.updateFieldToFirestore(collectionPath(), documentId, FIREBASEKEYS.USER.registrationToken, token)
    }

    suspend fun addRegistrationToken(context: Context) {
        LOG("user_api updating registration token")
        // The listener runs later, so this function returns before the token is known.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {  result ->
            val token = result.token
            LOG("token here")


            get().let { user ->
                if (user != null && user.registrationToken != token) {
                    user.registrationToken = token
                    // The listener is not a coroutine, so the suspend update needs its own IO
                    // coroutine.
                    GlobalScope.launch (Dispatchers.IO){
                        updateRegistrationToken(user)
                    }
                }
            }
        }
    }

    suspend fun getUsers(query: Query): List<User>? {
        // A failed query gives null, which callers can tell apart from an empty list.
        val result = api.getQueryFromFirestore(query, false)
        return if (result.isSuccess)
            result.value
        else null
    }

    suspend fun deleteFeedNotification(userId: String, feedId: String) {
        val path = NotificationRepo.userNotificationPath(userId)
        // Notification ids are the feed id plus a suffix; feed "f1" yields "f1+like" and
        // "f1+comment", and both are deleted in turn.
        val likeFeed = "${feedId}+like"
        api.deleteDocumentFromFirestore(path, likeFeed)
        val commentFeed = "${feedId}+comment"
        api.deleteDocumentFromFirestore(path, commentFeed)
    }
}
