/*
 * Reads and writes ChatMessage records in the Firebase Realtime Database through
 * FirebaseDatabaseHelper. Live reads take the helper's LiveData of AppResult snapshots and map
 * each emission through convertDatabaseSnapshot or convertQuerySnapshot, which build the model and
 * copy the snapshot key into its id. Writes hand the path and value straight to the helper and
 * return its AppResult.
 */
package com.pelritia.unitejnv.apis

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.pelritia.unitejnv.common.AppResult
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirebaseApi
import com.pelritia.unitejnv.common.firebase.FirebaseDatabaseHelper
import com.pelritia.unitejnv.models.ChatMessage
import com.pelritia.unitejnv.utils.LOG

class ChatApi: FirebaseApi<ChatMessage> {

    /**
     * The companion passes the constructor reference to Singleton, so the shared instance is
     * reached through ChatApi itself.
     */
    companion object: Singleton<ChatApi>(::ChatApi)

    /*----------------------------------------DATABASE----------------------------------------*/

    override fun getFromDatabase(path: String): LiveData<ChatMessage?> {
        TODO("Not yet implemented")
    }

    override fun getChildFromDatabase(query: Query): LiveData<ChatMessage?> {
        // Each helper emission is mapped here; a failed fetch becomes null, so observers cannot
        // tell a failed fetch from a missing message.
        return Transformations.map(FirebaseDatabaseHelper.fetchForChild(query = query)) {
            if(it.isSuccess){
                // The !! assumes a successful result always carries a snapshot; taking .value
                // discards any conversion failure, which also surfaces as null.
                convertDatabaseSnapshot(it.value!!).value
            } else {
                null
            }
        }
    }

    override suspend fun getFromDatabaseCache(path: String): AppResult<ChatMessage> {
        TODO("Not yet implemented")
    }

    override suspend fun pushToDatabase(
        path: String,
        t: ChatMessage
    ): AppResult<String> {
        // Delegates unchanged, and the returned String is whatever the helper reports for the
        // push.
        return FirebaseDatabaseHelper.push(path, t)
    }

    override suspend fun postToDatabase(
        path: String,
        t: ChatMessage
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override fun convertDatabaseSnapshot(snapShot: DataSnapshot): AppResult<ChatMessage> {
        return try {
            LOG("chat_api calling convert")
            // getValue yields null when the node holds no data, and the id assignment below is
            // then skipped.
            val chatMessage = snapShot.getValue(ChatMessage::class.java)
            chatMessage?.let {
                // The id comes from the database key rather than the stored fields; a snapshot
                // without a key gets an empty id.
                it.id = snapShot.key ?: ""
            }
            AppResult.success(chatMessage)
        } catch (e: Exception){
            // Mapping exceptions become a failed result carrying the message, or an empty string
            // when there is none.
            AppResult.failed(e.message ?: "")
        }

    }

    override fun convertQuerySnapshot(snapShot: DataSnapshot): AppResult<List<ChatMessage>> {
        // Children are converted one by one, so a bad child does not stop the others. For example,
        // three children with one malformed give a list of two, and the call still returns
        // success.
        val chatList = snapShot.children.map {
            var chatMessage: ChatMessage? = null
            try {
                chatMessage = it.getValue(ChatMessage::class.java)
                chatMessage?.let {message ->
                    message.id = it.key!!
                }
            } catch (e: Exception){
                chatMessage = null
            }
            chatMessage
        }.filterNotNull()

        return AppResult.success(chatList)
    }

    override suspend fun updateChildToDatabase(path: String, value: Any): AppResult<Unit> {
        return FirebaseDatabaseHelper.updateChild(path, value)
    }

    override suspend fun updateChildrenToDatabase(
        path: String,
        updates: HashMap<String, Any>
    ): AppResult<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun deleteFromDatabase(path: String): AppResult<Unit> {
        TODO("Not yet implemented")
    }


    override fun getQueryFromDatabase(query: Query): LiveData<List<ChatMessage>?> {
        // Uses the same mapping as the single-child read, but over the query's children, with a
        // failed fetch emitted as null.
        return Transformations.map(FirebaseDatabaseHelper.fetch(query = query)) {
            if(it.isSuccess){
                convertQuerySnapshot(it.value!!).value
            } else {
                null
            }
        }
    }

    override suspend fun getQueryFromDatabaseCache(query: Query): AppResult<List<ChatMessage>> {
        TODO("Not yet implemented")
    }

}
