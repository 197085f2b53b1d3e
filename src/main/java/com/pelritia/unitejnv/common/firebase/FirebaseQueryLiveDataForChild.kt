/*
 * Wraps a database location as LiveData driven by a child listener. Each child added under the
 * location is posted as its own AppResult.success, so observers receive children one at a time
 * rather than one whole snapshot. The listener is attached on the first active observer and
 * removed when none remain.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.pelritia.unitejnv.common.AppResult

class FirebaseQueryLiveDataForChild(
    private val path: String? = null,
    private val query: Query? = null
) : LiveData<AppResult<DataSnapshot>>() {

    private val listener = FirebaseChildEventListener()

    /**
     * A non-null path takes priority over query. If both are null, the !! throws on activation.
     */
    private fun getDataRef(): Query {
        return if (path != null) {
            FirebaseDatabase.getInstance().getReference(path)
        } else {
            query!!
        }
    }

    override fun onActive() {
        // On attach, the database reports every existing child through onChildAdded, then reports
        // later additions the same way.
        getDataRef().addChildEventListener(listener)
        super.onActive()
    }

    override fun onInactive() {
        getDataRef().removeEventListener(listener)
        super.onInactive()
    }

    inner class FirebaseChildEventListener : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChild: String?) {
            value = AppResult.success(dataSnapshot)
        }

        /**
         * Changes, removals and moves are ignored, so the value stays at the last child that was
         * added.
         */
        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChild: String?) {}

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChild: String?) {}

        override fun onCancelled(databaseError: DatabaseError) {
            value = AppResult.failed(databaseError.message)
        }
    }
}
