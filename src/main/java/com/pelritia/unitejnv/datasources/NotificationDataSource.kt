/*
 * Loads notifications from the Firestore collection at path, newest first by the ts field, ten per
 * page. loadInitial and loadAfter run their query through NotificationRepo in a main-dispatcher
 * coroutine and keep the last returned document as the cursor for the next page. loadAfter depends
 * on loadInitial having stored that cursor first.
 */
package com.pelritia.unitejnv.datasources

import androidx.paging.PageKeyedDataSource
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.models.NotificationData
import com.pelritia.unitejnv.repos.NotificationRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationDataSource(private val path: String) : PageKeyedDataSource<Int, NotificationData>() {

    private val firebaseFirestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val notificationRepo : NotificationRepo by lazy {
        NotificationRepo.getInstance()
    }
    /**
     * Holds the snapshot of the last item of the latest page. loadAfter reads it as its startAfter
     * cursor, so a non-empty loadInitial must set it before loadAfter runs.
     */
    private lateinit var lastDocument : DocumentSnapshot

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, NotificationData>) {
        firebaseFirestore.collection(path)
                .orderBy("ts", Query.Direction.DESCENDING)
                .limit(10).run {
                    GlobalScope.launch(Dispatchers.Main) {
                        val notifications = notificationRepo.queryNotifications(this@run)

                        if (!notifications.isNullOrEmpty()) {
                            // documentSnapshot is asserted non-null because it becomes the cursor
                            // for the next page.
                            lastDocument = notifications[notifications.size - 1].documentSnapshot!!
                            callback.onResult(notifications, null, notifications.size)
                        }
                    }
                }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, NotificationData>) {
        firebaseFirestore.collection(path)
                .orderBy("ts", Query.Direction.DESCENDING)
                .startAfter(lastDocument)
                .limit(10).run {
                    GlobalScope.launch(Dispatchers.Main) {
                        val notifications = notificationRepo.queryNotifications(this@run)

                        if (!notifications.isNullOrEmpty()) {
                            lastDocument = notifications[notifications.size - 1].documentSnapshot!!
                            // The next key is a running count of loaded items: a first page of 10
                            // gives key 10, and a following page of 10 gives 20.
                            callback.onResult(notifications, params.key + notifications.size)
                        }
                    }
                }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, NotificationData>) {
    }
}
