/*
 * Exposes a Firestore query as LiveData that publishes each snapshot or error as an AppResult. A
 * snapshot listener is attached to the collection at path or to the given query only while
 * observers are active, and it is removed once they go inactive.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.pelritia.unitejnv.common.AppResult

class FirestoreQueryLiveData(
    private val path: String? = null,
    private val query: Query? = null
) : LiveData<AppResult<QuerySnapshot>>() {
    private var listenerRegistration: ListenerRegistration? = null
    private val listener = FirestoreEventListener()

    /**
     * path takes precedence. When path is null, query must be non-null, or the !! throws on the
     * first activation.
     */
    private val ref: Query
        get() = if (path != null) FirebaseFirestore.getInstance().collection(path) else query!!

    /**
     * A fresh registration is made on every activation, and onInactive removes it, so no snapshots
     * arrive while nothing observes.
     */
    override fun onActive() {
        listenerRegistration = ref.addSnapshotListener(listener)
        super.onActive()
    }

    override fun onInactive() {
        listenerRegistration?.remove()
        super.onInactive()
    }

    inner class FirestoreEventListener : EventListener<QuerySnapshot> {
        override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
            // Firestore delivers snapshot callbacks on the main thread by default, which setValue
            // requires. An error is published as a failure carrying its message.
            setValue(if (error != null) AppResult.failed(error.message ?: "") else AppResult.success(value))
        }
    }
}
