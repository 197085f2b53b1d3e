/*
 * Shows release notes stored in Firestore as a vertical list. The stored theme is applied before
 * the layout is inflated. A main-thread coroutine then reads the "extra"/"release_note" document,
 * converts it to ReleaseNotes and gives it to ReleaseNoteAdapter.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.ReleaseNoteAdapter
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.ReleaseNotes
import com.pelritia.unitejnv.utils.ColorStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReleaseNotesActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_my_classmates)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Release Notes"

        // Runs on the main dispatcher so the RecyclerView can be set up directly once the fetch
        // returns.
        GlobalScope.launch(Dispatchers.Main){
            val releaseNotes = FirestoreHelper.getDocument(
                "extra",
                "release_note",
                false
            ).value?.toObject(ReleaseNotes::class.java)
            val recView = findViewById<RecyclerView>(R.id.recycler_view)
            // A missing or unconvertible document leaves the list without an adapter, so it shows
            // nothing.
            if (releaseNotes == null) return@launch
            // Show the newest notes first
            releaseNotes.releaseNotes.reverse()
            // The adapter gets the list reversed in place, so stored order [v1, v2, v3] displays
            // as v3, v2, v1.
            val adapter = ReleaseNoteAdapter(this@ReleaseNotesActivity, releaseNotes)
            recView.layoutManager = LinearLayoutManager(this@ReleaseNotesActivity)
            recView.adapter = adapter
        }
    }
}
