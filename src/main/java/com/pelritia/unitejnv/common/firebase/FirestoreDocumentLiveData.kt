/*
 * Exposes one Firestore document as LiveData of AppResult that listens only while it has active
 * observers. onActive registers the inner listener on the reference and keeps the registration,
 * and onInactive removes it. Every snapshot or error that arrives in between replaces value.
 */
package com.pelritia.unitejnv.common.firebase

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.pelritia.unitejnv.common.AppResult

class FirestoreDocumentLiveData(private val ref: DocumentReference) : LiveData<AppResult<DocumentSnapshot>>() {
    /**
     * A single listener instance is reused across activations; only the registration changes.
     */
    private val listener = FirestoreEventListener()
    private var listenerRegistration: ListenerRegistration? = null

    override fun onActive() {
        listenerRegistration = ref.addSnapshotListener(listener)
        super.onActive()
    }

    override fun onInactive() {
        listenerRegistration?.remove()
        super.onInactive()
    }


    inner class FirestoreEventListener : EventListener<DocumentSnapshot> {

        // An error is published as a failure carrying its message; any other event as a success
        override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                value = if (e != null) AppResult.failed(e.message ?: "") else AppResult.success(snapshot)


        }
    }
}
