/*
 * Pages feed entries from a Firestore collection for the Paging library, five documents per page,
 * newest first. loadInitial and loadAfter build the same filtered query, picked by a fixed
 * precedence: report type, user feed, JNV, state, then category and type alone. loadAfter also
 * resumes after lastDocument, the snapshot of the final item already loaded. Each load runs
 * feedRepo.queryFeeds in a coroutine on the main dispatcher and hands results to the Paging
 * callback. loadBefore does nothing, so pages are only appended.
 */
package com.pelritia.unitejnv.datasources

import androidx.paging.PageKeyedDataSource
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FeedDataSource(
    private val path: String,
    private val category: Category,
    private val type: Type,
    private val isState: Boolean,  // is loading user's state news
    private val isJNV: Boolean,  // is loading user's jnv news
    private val isUserFeed: Boolean,
    private val feedReportType: FeedReportType?
): PageKeyedDataSource<Int, FeedData>() {
    /**
     * Set by every non-empty load and read as the cursor in loadAfter, so a successful loadInitial
     * must come first or the lateinit read throws.
     */
    private lateinit var lastDocument: DocumentSnapshot
    private val firebaseFirestore = FirebaseFirestore.getInstance()
    private val feedRepo: FeedRepo by lazy {
        FeedRepo.getInstance()
    }
    private val userRepo: UserRepo by lazy {
        UserRepo.getInstance()
    }

    /**
     * These counters feed only the log messages.
     */
    var initialCount = 1
    var afterCount = 1
    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, FeedData>
    ) {
        // When user is null, the state and JNV filters compare against null values.
        val user = userRepo.get()
        var query =
            if(feedReportType != null) {
                firebaseFirestore.collection(path).whereEqualTo("typ", type)
                    .whereEqualTo("fRT", feedReportType).orderBy("timestamp", Query.Direction.DESCENDING)
            } else if (isUserFeed) {
                // The user feed filters only on the signed-in id from ContextStore and ignores
                // category and type.
                firebaseFirestore.collection(path).whereEqualTo("uI", ContextStore.userId).orderBy("timestamp", Query.Direction.DESCENDING)
            } else if (isJNV) {
                firebaseFirestore.collection(path).whereEqualTo(
                    "cT",
                    category
                ).whereEqualTo(
                    "typ",
                    type
                ).whereEqualTo("fS", user?.state).whereEqualTo("fJ", user?.jnv).orderBy("timestamp", Query.Direction.DESCENDING)
            } else if (isState) {
                firebaseFirestore.collection(path).whereEqualTo(
                    "cT",
                    category
                ).whereEqualTo(
                    "typ",
                    type
                ).whereEqualTo("fS", user?.state).orderBy("timestamp", Query.Direction.DESCENDING)
            } else {
                firebaseFirestore.collection(path).whereEqualTo(
                    "cT",
                    category
                ).whereEqualTo(
                    "typ",
                    type
                ).orderBy("timestamp", Query.Direction.DESCENDING)
            }
        query = query.limit(5)
        // The query runs asynchronously, so loadInitial returns before any result exists and the
        // callback fires later from the coroutine.
        GlobalScope.launch(Dispatchers.Main) {
            LOG("load initial " + initialCount++)
            val feed = feedRepo.queryFeeds(query)
            LOG("load initial feed size: " + feed?.size)
            // When the result is null or empty, neither lastDocument nor the callback is touched.
            if (feed != null && feed.isNotEmpty()) {
                // The final item's snapshot is the cursor for the next page. Every item must carry
                // a documentSnapshot, or the !! throws.
                lastDocument = feed[feed.size - 1].documentSnapshot!!
                // There is no previous key, and the next key is the number of items loaded, e.g. 5
                // after a full first page.
                callback.onResult(feed, null, feed.size)
            }
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, FeedData>) {
        val user = userRepo.get()
        // This must mirror the query chain in loadInitial exactly, or startAfter would continue a
        // different result set than the first page.
        var query =
            if(feedReportType != null) {
                firebaseFirestore.collection(path).whereEqualTo("typ", type)
                    .whereEqualTo("fRT", feedReportType).orderBy("timestamp", Query.Direction.DESCENDING)
            }  else if (isUserFeed) {
                firebaseFirestore.collection(path).whereEqualTo("uI", ContextStore.userId).orderBy("timestamp", Query.Direction.DESCENDING)
            } else if (isJNV) {
                firebaseFirestore.collection(path).whereEqualTo(
                    "cT",
                    category
                ).whereEqualTo(
                    "typ",
                    type
                ).whereEqualTo("fS", user?.state).whereEqualTo("fJ", user?.jnv).orderBy("timestamp", Query.Direction.DESCENDING)
            } else if (isState) {
                firebaseFirestore.collection(path).whereEqualTo(
                    "cT",
                    category
                ).whereEqualTo(
                    "typ",
                    type
                ).whereEqualTo("fS", user?.state).orderBy("timestamp", Query.Direction.DESCENDING)
            } else {
                firebaseFirestore.collection(path).whereEqualTo(
                    "cT",
                    category
                ).whereEqualTo(
                    "typ",
                    type
                ).orderBy("timestamp", Query.Direction.DESCENDING)
            }
        // startAfter depends on the same orderBy as the earlier page and skips everything up to
        // and including lastDocument.
        query = query.startAfter(lastDocument).limit(5)
        GlobalScope.launch(Dispatchers.Main) {
            LOG("load after " + afterCount++)
            val feed = feedRepo.queryFeeds(query)
            LOG("load after feed size: " + feed?.size)
            if (feed != null && feed.isNotEmpty()) {
                lastDocument = feed[feed.size - 1].documentSnapshot!!
                // Keys count the items loaded so far: key 5 plus a 5-item page gives 10.
                callback.onResult(feed, params.key + feed.size)
            }
        }
    }

    /**
     * Nothing is ever prepended, so the list only grows at its end.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, FeedData>) {

    }

}
