/*
 * Shows a list of feed posts under the title "My Posts". The FeedAdapter is attached while still
 * empty. A FeedViewModel scoped to this activity then returns an observable list for the feed
 * path, with POST category and PUBLIC type and the user-feed flag set on both the adapter and the
 * fetch. Each list it emits is passed to submitList.
 */
package com.pelritia.unitejnv.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.FeedAdapter
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.view_models.FeedViewModel
import android.os.Bundle

class UserFeedsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_my_classmates)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "My Posts"
    
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        val adapter = FeedAdapter(this, isUserFeed = true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        val list = ViewModelProviders.of(this).get(FeedViewModel::class.java)
            .fetchFeedsFromFirestore(FeedRepo.feedPath(), Category.POST, Type.PUBLIC, false, isJNV = false, isUserFeed = true)

        // Observing with the activity as owner delivers lists only while it is active and removes
        // the observer when it is destroyed.
        list.observe(this, Observer {
            adapter.submitList(it)
        })
    }
}
