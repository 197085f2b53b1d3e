/*
 * Shows the signed-in user's blocked list. It applies the stored theme, reuses the classmates
 * layout with a toolbar titled for blocked users, and hands the user's blockedUsers to
 * BlockUserAdapter in a vertical list.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.BlockUserAdapter
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore

class BlockUserActivity: AppCompatActivity() {
    /**
     * Fetched on first access, which happens in onCreate.
     */
    private val userRepo by lazy { UserRepo.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ColorStore.setTheme(this)
        setContentView(R.layout.activity_my_classmates)


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle("Blocked Users")

        val user = userRepo.get()
        // With no user from the repo, the list gets no adapter or layout manager and stays empty.
        if (user != null) {
            val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
            val adapter = BlockUserAdapter(this, user.blockedUsers)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
        }
    }
}
