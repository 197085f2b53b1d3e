/*
 * Shows the signed-in user's classmates in a RecyclerView. onCreate reads the stored user from
 * UserRepo and asks UserViewModel for a CLASSMATE search filtered by that user's state and jnv.
 * Each list the returned LiveData emits goes to UserAdapter.submitList while the activity's
 * lifecycle is active.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.UserAdapter
import com.pelritia.unitejnv.enums.UserSearchType
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.view_models.UserViewModel

class MyClassmatesActivity : AppCompatActivity() {

    /**
     * The repo instance is fetched the first time it is read, which is the get() call in onCreate.
     */
    private val userRepo by lazy { UserRepo.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_my_classmates)

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.title = "My Classmates"
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        val adapter = UserAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // The user may be null, in which case both search filters are passed as null.
        val user = userRepo.get()

        val userVm = ViewModelProviders.of(this).get(UserViewModel::class.java)

        userVm.fetchUsersFromFirestore(UserSearchType.CLASSMATE, stateText = user?.state, jnvText = user?.jnv).observe(this, Observer { users ->
            adapter.submitList(users)
        })
    }
}
