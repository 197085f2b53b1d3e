/*
 * Runs a user search screen with two modes picked by a radio group: a search by name text, or an
 * advanced search by state and JNV. State names load once from the Realtime Database "states"
 * node, and picking a state loads that state's JNV names from "jnvs/<state>" into the second
 * dropdown. Both search buttons check their input, show a progress dialog, then observe a
 * PagedList from UserViewModel and hand each emitted list to one shared UserAdapter. The chosen
 * state and JNV are local vars captured by the listeners, so they live only as long as this
 * onCreate's views.
 */
package com.pelritia.unitejnv.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.UserAdapter
import com.pelritia.unitejnv.enums.UserSearchType
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.UserData
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.view_models.UserViewModel

class SearchUserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_search_user)
        val database = FirebaseDatabase.getInstance()
        val reference = database.reference


        // Both are written by the dropdown click listeners and read by the advanced search button;
        // an empty string means nothing has been picked yet.
        var stateText = ""
        var jnvText = ""
        val linearLayout = findViewById<LinearLayout>(R.id.linear_layout)

        val stateLayoutSearch = findViewById<TextInputLayout>(R.id.search_state)
        val jnvLayoutSearch = findViewById<TextInputLayout>(R.id.search_jnv)

        val stateSpinner = findViewById<AutoCompleteTextView>(R.id.search_state_spinner)
        val jnvSpinner = findViewById<AutoCompleteTextView>(R.id.search_jnv_spinner)


        val radioGroup = findViewById<RadioGroup>(R.id.search_radio_group)
        val searchField = findViewById<EditText>(R.id.search_field)
        val searchButton = findViewById<SimpleDraweeView>(R.id.search_button)
        // Only these two ids change visibility: "no" shows the name field and its button and hides
        // the state/JNV layout, "yes" does the reverse. Any other checked id leaves the views as
        // they are.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.no_radio_button -> {
                    linearLayout.visibility = View.GONE
                    searchField.visibility = View.VISIBLE
                    searchButton.visibility= View.VISIBLE
                }
                R.id.yes_radio_button -> {
                    linearLayout.visibility = View.VISIBLE
                    searchField.visibility = View.GONE
                    searchButton.visibility= View.GONE
                }
            }
        }



        val advanceSearchButton = findViewById<SimpleDraweeView>(R.id.advance_search_button)
        val recyclerView = findViewById<RecyclerView>(R.id.search_recycler_view)
        val adapter = UserAdapter(this)
        recyclerView.layoutManager=LinearLayoutManager(this)
        recyclerView.adapter=adapter

        // ViewModelProviders.of(this) scopes the view model to this activity, so the same instance
        // is returned while the activity survives configuration changes.
        val mViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)

        // With touch focus off, a tap does not put the field into text editing; values come from
        // the dropdown and the click listener below.
        stateSpinner.isFocusableInTouchMode = false
        stateSpinner.setOnItemClickListener { adapterView, _, position, _ ->
            stateText = adapterView.getItemAtPosition(position) as String
            // A JNV picked under the previous state is dropped.
            jnvText = ""
            jnvSpinner.setText("")
            // A one-shot read of jnvs/<stateText>; its children's "jnv" strings, in snapshot
            // order, become the JNV dropdown's items.
            reference.child("jnvs").child(stateText).addListenerForSingleValueEvent(object :
                ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val arraylist = arrayListOf<String>()
                    for (singleSnapshot in dataSnapshot.children) {
                        // A child without a string "jnv" is skipped.
                        arraylist.add(singleSnapshot.child("jnv").getValue(String::class.java) ?: continue)
                    }
                    val arrayAdapter = ArrayAdapter(this@SearchUserActivity, android.R.layout.simple_dropdown_item_1line, arraylist)
                    jnvSpinner.setAdapter(arrayAdapter)
                }
                // A failed or denied read only shows the database error message to the user.
                override fun onCancelled(databaseError: DatabaseError) {
                    showConfirmation(this@SearchUserActivity, databaseError.message)
                }
            })
        }
        // Tapping the surrounding TextInputLayout opens the list, since the inner field does not
        // take focus on touch.
        stateLayoutSearch.setOnClickListener{
            stateSpinner.showDropDown()
        }
        jnvSpinner.isFocusableInTouchMode = false
        jnvSpinner.setOnItemClickListener { adapterView, _, position, _ ->
            jnvText = adapterView.getItemAtPosition(position) as String
        }
        jnvLayoutSearch.setOnClickListener {
            jnvSpinner.showDropDown()
        }
        searchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val toSearch = searchField.text.toString()
                // Only an empty string is rejected; the text is not trimmed, so two spaces (length
                // 2) go through as a query.
                if (toSearch.isEmpty()){
                    showConfirmation(this@SearchUserActivity,"Please enter a name!")
                }else{
                    val progressDialog = ProgressDialog.show(this@SearchUserActivity,"","Please wait..")
                    // The returned LiveData is observed with this activity as lifecycle owner, so
                    // callbacks stop when the activity is destroyed; each emitted list replaces
                    // the adapter's contents, and dismiss is called on every emission.
                    mViewModel.fetchUsersFromFirestore(UserSearchType.TEXT_SEARCH,toSearch).observe(this@SearchUserActivity, object : Observer<PagedList<UserData>>{
                        override fun onChanged(t: PagedList<UserData>?) {
                            adapter.submitList(t)
                            progressDialog.dismiss()
                        }
                    })
                }
            }
        })


        advanceSearchButton.setOnClickListener {
            // State is checked before JNV, so with neither picked only the state message appears.
            if (stateText.isEmpty()){
                showConfirmation(this,"Please choose a state")
                return@setOnClickListener
            }
            if (jnvText.isEmpty()){
                showConfirmation(this,"Please choose a JNV")
                return@setOnClickListener
            }

            val progressDialog = ProgressDialog.show(this@SearchUserActivity,"","Please wait..")
            // Named arguments pass only the state and JNV, with the search type telling the view
            // model which query to build.
            mViewModel.fetchUsersFromFirestore(UserSearchType.ADVANCE_SEARCH,stateText = stateText,jnvText = jnvText).observe(this@SearchUserActivity, object : Observer<PagedList<UserData>>{
                override fun onChanged(t: PagedList<UserData>?) {
                    adapter.submitList(t)
                    progressDialog.dismiss()
                }
            })

        }

        // States load once per onCreate. A child without a string "state" is skipped.
        reference.child("states").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val arraylist = arrayListOf<String>()
                for (singleSnapshot in dataSnapshot.children) {
                    arraylist.add(singleSnapshot.child("state").getValue(String::class.java) ?: continue)
                }
                // Setting the adapter here fills the state dropdown; until this read returns, the
                // dropdown has no items to show.
                val arrayAdapter = ArrayAdapter(this@SearchUserActivity, android.R.layout.simple_dropdown_item_1line, arraylist)
                stateSpinner.setAdapter(arrayAdapter)
            }
            // If the states read fails, the error message is shown and the state dropdown stays
            // empty, so advanced search cannot pass its state check.
            override fun onCancelled(databaseError: DatabaseError) {
                showConfirmation(this@SearchUserActivity, databaseError.message)
            }
        })


    }

}
