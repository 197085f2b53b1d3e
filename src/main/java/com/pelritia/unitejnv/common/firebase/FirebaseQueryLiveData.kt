/*
 * Wraps a database location as LiveData. Every value change is posted as AppResult.success, and a
 * cancellation is posted as AppResult.failed with the error message. The listener is attached when
 * the first observer becomes active and removed when the last one leaves, so no updates arrive
 * while nothing is observing.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.pelritia.unitejnv.common.AppResult

class FirebaseQueryLiveData(
    private val path: String? = null,
    private val query: Query? = null
) : LiveData<AppResult<DataSnapshot>>() {

    private val listener = FirebaseValueEventListener()

    /**
     * A non-null path takes priority over query. If both are null, the !! throws as soon as an
     * observer becomes active.
     */
    private fun getDataRef(): Query {
        return if (path != null) {
            FirebaseDatabase.getInstance().getReference(path)
        } else {
            query!!
        }
    }

    override fun onActive() {
        getDataRef().addValueEventListener(listener)
        super.onActive()
    }

    override fun onInactive() {
        getDataRef().removeEventListener(listener)
        super.onInactive()
    }

    inner class FirebaseValueEventListener : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            value = AppResult.success(dataSnapshot)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            value = AppResult.failed(databaseError.message)
        }
    }
}
