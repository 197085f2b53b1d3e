/*
 * A ViewModel that runs the app's user actions in viewModelScope coroutines: paged user search,
 * sign-up with a running per-state and per-JNV user tally, profile loads, chat room creation
 * between two users, and settings and profile image updates. Six of the actions open a
 * ProgressDialog before launching and close it once the repository call returns. Navigation on
 * completion goes through RouterHelper. The UserRepo and DataSourceHelper singletons are fetched
 * lazily on first use. ContextStore flags are cleared when sign-up or chat room creation finishes.
 */
package com.pelritia.unitejnv.view_models

import android.app.ProgressDialog
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.workDataOf

import com.github.ybq.android.spinkit.SpinKitView
import com.pelritia.unitejnv.activities.ChatActivity
import com.pelritia.unitejnv.activities.LoadingActivity
import com.pelritia.unitejnv.activities.NewUserSignUpActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.UploadWorker
import com.pelritia.unitejnv.common.firebase.FirebaseStorageHelper
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.enums.ImageUploadOption
import com.pelritia.unitejnv.enums.ProfileVisibility
import com.pelritia.unitejnv.enums.UserSearchType
import com.pelritia.unitejnv.helpers.DataSourceHelper
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.ChatRoom
import com.pelritia.unitejnv.models.JNV
import com.pelritia.unitejnv.models.State
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.models.UserCount
import com.pelritia.unitejnv.models.UserData
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.safeDismiss

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserViewModel : ViewModel() {

    private val userRepo: UserRepo by lazy {
        UserRepo.getInstance()
    }

    private val dataSourceHelper: DataSourceHelper by lazy {
        DataSourceHelper.getInstance()
    }

    /**
     * The search is handed straight to DataSourceHelper, and the LiveData it returns comes back
     * unchanged. Filters left null are passed on as null, and DataSourceHelper decides how they
     * combine with the search type.
     */
    fun fetchUsersFromFirestore(
        type: UserSearchType,
        searchText: String? = null,
        stateText: String? = null,
        jnvText: String? = null,
    ): LiveData<PagedList<UserData>> {
        return dataSourceHelper.fetchLiveUserPagedList(type, searchText, stateText, jnvText)
    }

    /**
     * Saves the new user, then reads the "extra/user_count" tally, changes it and writes it back.
     * For example, with a total of 5 and state A holding JNVs X:2 and Y:1, a user in A/Y gives a
     * total of 6, A 4 and Y 2. A user in a new state B/Z adds B with a count of 1 holding Z with a
     * count of 1.
     */
    fun registerUser(activity: NewUserSignUpActivity, user: User, progressBar: SpinKitView) {
        viewModelScope.launch {
            userRepo.pushCurrentUsers(user)
            var userCount = FirestoreHelper.getDocument(
                "extra", "user_count", false
            ).value?.toObject(UserCount::class.java)
            // A tally document that is missing, or that does not convert to UserCount, starts a
            // fresh tally with this user as its only entry.
            if (userCount == null) {
                val jnv = JNV()
                jnv.jnvCount = 1
                jnv.jnvName = user.jnv
                val state = State()
                state.stateCount = 1
                state.stateName = user.state
                state.jnvs.add(jnv)
                userCount = UserCount()
                userCount.totalUser = 1
                userCount.states.add(state)
            } else {
                userCount.totalUser = userCount.totalUser + 1
                // States match on exact name equality, and JNVs are then looked up only inside the
                // matched state. The same JNV name under two states is therefore counted twice,
                // once in each.
                var state = userCount.states.firstOrNull {
                    it.stateName == user.state
                }
                if (state == null) {
                    val jnv = JNV()
                    jnv.jnvCount = 1
                    jnv.jnvName = user.jnv
                    state = State()
                    state.stateCount = 1
                    state.stateName = user.state
                    state.jnvs.add(jnv)
                    userCount.states.add(state)
                } else {
                    state.stateCount = state.stateCount + 1
                    val jnv = state.jnvs.firstOrNull {
                        it.jnvName == user.jnv
                    }
                    if (jnv == null) {
                        val newJnv = JNV()
                        newJnv.jnvCount = 1
                        newJnv.jnvName = user.jnv
                        state.jnvs.add(newJnv)
                    } else {
                        jnv.jnvCount = jnv.jnvCount + 1
                    }
                }
            }
            // The whole tally object is written back, replacing the one just read.
            FirestoreHelper.post("extra", "user_count", userCount, true)
            progressBar.visibility = View.GONE
            // The sign-up flag is cleared before LoadingActivity opens, so the next screens no
            // longer see the user as needing sign-up.
            ContextStore.needsSignUp = false
            RouterHelper.launchActivity(activity, LoadingActivity::class.java, true)
        }
    }

    /**
     * Returns at once with an empty LiveData, and observers get a value only when the coroutine
     * posts the loaded user.
     */
    fun getUser(isCurrentUser: Boolean, userId: String): LiveData<User> {
        val userDetail = MutableLiveData<User>()
        viewModelScope.launch {
            val user = if (isCurrentUser) {
                userRepo.get()
            } else {
                userRepo.getUser(userId)
            }
            userDetail.postValue(user)
        }
        return userDetail
    }

    /**
     * Reuses a room the current user already has with this partner. Otherwise it loads the
     * partner, respects their messaging opt-out, and writes one new room into both users' records.
     */
    fun createChatRoom(activity: AppCompatActivity, currentUserId: String, userId: String) {
        val progressDialog = ProgressDialog.show(activity, "Creating Chat Room", "Please wait..")
        viewModelScope.launch {
            // The current user is loaded by ContextStore.userId. The currentUserId parameter is
            // used only as the partner id stored in the other user's copy of the room.
            val currentUser = userRepo.getUser(userId = ContextStore.userId) ?: run {
                // A user that cannot be loaded ends the attempt with the dialog closed.
                ContextStore.processing = false
                progressDialog.safeDismiss()
                return@launch
            }
            // Matching on the partner id keeps a second room for the same pair from being created
            // on the current user's side.
            for (room in currentUser.chatRooms) {
                if (room.userId == userId) {
                    progressDialog.safeDismiss()
                    ContextStore.processing = false
                    RouterHelper.launchActivity(activity, ChatActivity::class.java, true) {
                        it.putExtra("chatRoomId", room.chatRoomId)
                        it.putExtra("userId", userId)
                    }
                    return@launch
                }
            }
            val otherUser = userRepo.getUser(userId = userId) ?: run {
                ContextStore.processing = false
                progressDialog.safeDismiss()
                return@launch
            }
            // When the partner has turned messaging off, neither user's record is changed and only
            // a notice is shown.
            if (!otherUser.anyoneCanMessageMe) {
                //show sorry
                ContextStore.processing = false
                progressDialog.safeDismiss()
                showConfirmation(activity, "Chat option is disable by the user!")
                return@launch
            }
            // The same ChatRoom instance goes to both users, so both records carry the same
            // chatRoomId, and each record's userId names the other party.
            val chatRoom = ChatRoom().apply {
                this.userId = userId
            }
            currentUser.chatRooms.add(chatRoom)
            userRepo.pushUserDetails(currentUser)
            // The cached current user takes the rooms just written (copies, as chatRoom is
            // retargeted below), so later whole-document saves keep them.
            userRepo.get()?.chatRooms = currentUser.chatRooms.map { it.copy() }.toMutableList()

            // Retargeting the room only takes place after the current user's record has been
            // pushed with the partner's id.
            chatRoom.userId = currentUserId
            otherUser.chatRooms.add(chatRoom)
            userRepo.pushUserDetails(otherUser)
            ContextStore.processing = false
            progressDialog.safeDismiss()
            // The chat screen receives the partner's id, whether the room is reused or new.
            RouterHelper.launchActivity(activity, ChatActivity::class.java, true) {
                it.putExtra("chatRoomId", chatRoom.chatRoomId)
                it.putExtra("userId", userId)
            }
        }
    }

    /**
     * The dialog closes when the repository update returns.
     */
    fun updateAnyoneCanMessageMe(activity: AppCompatActivity, value: Boolean) {
        val progressDialog = ProgressDialog.show(activity, "", "Saving your data")
        viewModelScope.launch {
            userRepo.updateAnyoneCanMessageMe(value)
            progressDialog.dismiss()
        }
    }

    fun updateProfileVisibility(activity: AppCompatActivity, value: ProfileVisibility) {
        val progressDialog = ProgressDialog.show(activity, "", "Saving your data")
        viewModelScope.launch {
            userRepo.updateProfileVisibility(value)
            progressDialog.dismiss()
        }
    }

    /**
     * The whole given User is saved through the same call as updateUserDetails, so the blocked
     * list is stored as part of that object.
     */
    fun updateBlockedUsers(activity: AppCompatActivity, user: User) {
        val progressDialog = ProgressDialog.show(activity, "", "Please wait..")
        viewModelScope.launch {
            userRepo.pushCurrentUsers(user)
            progressDialog.dismiss()
        }
    }

    /**
     * The activity closes only after the save returns.
     */
    fun updateUserDetails(activity: AppCompatActivity, user: User) {
        val progressDialog = ProgressDialog.show(activity, "", "Please wait..")
        viewModelScope.launch {
            userRepo.pushCurrentUsers(user)
            progressDialog.dismiss()
            activity.finish()
        }
    }

    /**
     * The old file at deletePath is deleted first. The new upload then runs as an UploadWorker,
     * with the option name passed as the "type" input.
     */
    fun updateUserImage(activity: AppCompatActivity, type: ImageUploadOption, deletePath: String) {
        val progressDialog = ProgressDialog.show(activity, "", "Please wait..")
        viewModelScope.launch {
            FirebaseStorageHelper.delete(deletePath)
            // Enqueueing happens on the IO dispatcher, and the dialog closes once the work is
            // queued, before the upload itself has run.
            withContext(Dispatchers.IO) {
                val data = workDataOf(
                    Pair("type", type.toString())
                )
                val uploadWorkRequest: WorkRequest =
                    OneTimeWorkRequestBuilder<UploadWorker>()
                        .setInputData(data)
                        .build()
                WorkManager
                    .getInstance(activity)
                    .enqueue(uploadWorkRequest)
            }
            progressDialog.dismiss()
        }
    }
}
