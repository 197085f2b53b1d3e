/*
 * Shows the total count of joined users, read from the "user_count" document in the "extra"
 * collection. The theme is applied before the layout is inflated, and the list gets a vertical
 * layout manager. A coroutine on the main thread then fetches the document, converts it to
 * UserCount, and puts totalUser in the toolbar title and the whole object into a UserCountAdapter.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.UserCountAdapter
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.UserCount
import com.pelritia.unitejnv.utils.ColorStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserCountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_my_classmates)
        
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
    
        recyclerView.layoutManager = LinearLayoutManager(this)
    
        GlobalScope.launch(Dispatchers.Main){
            FirestoreHelper.getDocument("extra", "user_count", false).value?.let {
                val userCount = it.toObject(UserCount::class.java)
                // If the document has no value or cannot be converted, the title stays unchanged
                // and the list gets no adapter.
                if(userCount != null) {
                    supportActionBar?.title = "Total Navodayan Join: ${userCount.totalUser}"
                    val adapter = UserCountAdapter(this@UserCountActivity, userCount)
                    recyclerView.adapter = adapter
                }
            }
        }
    }
}
