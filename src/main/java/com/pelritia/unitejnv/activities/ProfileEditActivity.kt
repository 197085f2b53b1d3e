/*
 * Lets the user edit their profile: name, current city, home town and a list of school entries,
 * each with a state, JNV, start year and end year. onCreate fills the text fields from the user in
 * UserRepo and shows that user's userJNVs list in a RecyclerView. It also loads dropdown choices
 * for states, years and the chosen state's JNVs through one-time reads of the Firebase database.
 * Dropdown picks live in local variables that the listeners share; the add button checks them and
 * appends an entry to the list the adapter shows. The save menu item copies the text fields into
 * the user from userRepo.get() and passes that user to UserViewModel.updateUserDetails.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.UserJNVsAdapter
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.UserJNVs
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.view_models.UserViewModel

class ProfileEditActivity : AppCompatActivity() {

    /**
     * Lazy, so the repo instance is first fetched when onCreate reads it.
     */
    private val userRepo by lazy { UserRepo.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with it.
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_profile_edit)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Edit Profile"

        val mDatabaseReference = FirebaseDatabase.getInstance().reference
        // If the repo holds no user, the whole block is skipped: the fields stay empty and no
        // listener or database read is set up.
        val user = userRepo.get()

        user?.let {
            // These four strings hold the current dropdown picks. The item-click listeners write
            // them and the add button reads them; an empty string means nothing has been chosen
            // yet.
            var selectedState = ""
            var selectedJnv = ""
            var startYear = ""
            var endYear = ""

            val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
            val addButton = findViewById<ImageView>(R.id.add_button)
            val stateInputLayout = findViewById<TextInputLayout>(R.id.stateInputLayout)
            val jnvInputLayout = findViewById<TextInputLayout>(R.id.jnvInputLayout)
            val startYearInputLayout = findViewById<TextInputLayout>(R.id.startYearInputLayout)
            val endYearInputLayout = findViewById<TextInputLayout>(R.id.endYearInputLayout)

            val currentCityInputLayout = findViewById<TextInputLayout>(R.id.currentCityInputLayout)
            val homeTownInputLayout = findViewById<TextInputLayout>(R.id.homeTownInputLayout)
            val nameInputLayout = findViewById<TextInputLayout>(R.id.nameInputLayout)

            currentCityInputLayout.editText?.setText(it.currentCity)
            homeTownInputLayout.editText?.setText(it.homeTown)
            nameInputLayout.editText?.setText(it.name)

            val stateAutoCompleteText = findViewById<AutoCompleteTextView>(R.id.stateAutoCompleteText)
            val jnvAutoCompleteText = findViewById<AutoCompleteTextView>(R.id.jnvAutoCompleteText)
            val startYearAutoCompleteText = findViewById<AutoCompleteTextView>(R.id.startYearAutoCompleteText)
            val endYearAutoCompleteText = findViewById<AutoCompleteTextView>(R.id.endYearAutoCompleteText)

            // The adapter gets the user's own userJNVs list, so adding to that list and calling
            // notifyDataSetChanged is enough to show a new row.
            val adapter = UserJNVsAdapter(this, it.userJNVs, true)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
            // Checks run in order (state, JNV, start year, end year, then year order), and the
            // first one that fails shows its message and stops the click.
            addButton.setOnClickListener {

                if (TextUtils.isEmpty(selectedState)) {
                    showConfirmation(this, "Please choose your state")
                    return@setOnClickListener
                }

                if (TextUtils.isEmpty(selectedJnv)) {
                    showConfirmation(this, "Please choose your JNV")
                    return@setOnClickListener
                }

                if (TextUtils.isEmpty(startYear)) {
                    showConfirmation(this, "Please choose your start year")
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(endYear)) {
                    showConfirmation(this, "Please choose your end year")
                    return@setOnClickListener
                }

                // Both years come only from the passing_year dropdown, whose items are Ints turned
                // into strings, so toInt is expected to succeed. Equal years are rejected: start
                // 2010 with end 2010 shows "End year must be greater than 2010", while 2010 to
                // 2017 passes.
                if (startYear.toInt() >= endYear.toInt()) {
                    showConfirmation(this, "End year must be greater than $startYear")
                    return@setOnClickListener
                }

                // The local var startYear shadows the property inside apply, so this.startYear
                // names the property and the bare name reads the local pick.
                val userJNVs = UserJNVs().apply {
                    state = selectedState
                    jnv = selectedJnv
                    this.startYear = startYear
                    this.endYear = endYear
                }
                // The picks are not cleared after an add, so pressing the button again appends an
                // identical entry.
                user.userJNVs.add(userJNVs)
                adapter.notifyDataSetChanged()

            }
            // A single-value read, so the state list is loaded once and later database changes do
            // not refresh it.
            mDatabaseReference.child("states")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        // A cancelled read is shown, and the state dropdown has no items.
                        override fun onCancelled(databaseError: DatabaseError) { showConfirmation(this@ProfileEditActivity, databaseError.message) }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val statesList = ArrayList<String>()
                            for (ds in dataSnapshot.children) {
                                // A child without a "state" string is skipped.
                                statesList.add(ds.child("state").getValue(String::class.java)?:continue)
                            }
                            // Items appear in the order the snapshot gives its children.
                            val arrayAdapter = ArrayAdapter(this@ProfileEditActivity, android.R.layout.simple_dropdown_item_1line, statesList)
                            stateAutoCompleteText.setAdapter(arrayAdapter)
                        }
                    })
            // With touch focus off, tapping does not focus the field or raise the keyboard; the
            // list is opened by the layout's click listener.
            stateAutoCompleteText.setFocusableInTouchMode(false)
            // The cast relies on the adapter holding Strings, which the ArrayAdapter built from
            // statesList does.
            stateAutoCompleteText.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                selectedState = parent?.getItemAtPosition(position) as String
                // A JNV picked under the previous state is dropped.
                selectedJnv = ""
                jnvAutoCompleteText.setText("")
                // JNVs are read from jnvs/<state>. Each state pick starts a new read, and the JNV
                // adapter is replaced when the reply arrives; before the first state is picked,
                // the JNV field has no adapter.
                mDatabaseReference.child("jnvs").child(selectedState)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) { showConfirmation(this@ProfileEditActivity, databaseError.message) }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                val jnvsList = ArrayList<String>()
                                for (ds in dataSnapshot.children) {
                                    // A child without a "jnv" string is skipped.
                                    jnvsList.add(ds.child("jnv").getValue(String::class.java)?:continue)
                                }
                                val jnvsArrayAdapter = ArrayAdapter(this@ProfileEditActivity, android.R.layout.simple_dropdown_item_1line, jnvsList)
                                jnvAutoCompleteText.setAdapter(jnvsArrayAdapter)
                            }
                        })
            }
            // The layout's click listener opens the dropdown because the text field itself does
            // not take touch focus.
            stateInputLayout.setOnClickListener {
                stateAutoCompleteText.showDropDown()
            }

            // Same pattern as the state field: no touch focus, and the list opens from the
            // layout's click.
            jnvAutoCompleteText.setFocusableInTouchMode(false)
            // This only records the pick; the list to pick from exists only after a state has been
            // chosen.
            jnvAutoCompleteText.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                selectedJnv = parent?.getItemAtPosition(position) as String
            }
            jnvInputLayout.setOnClickListener {
                jnvAutoCompleteText.showDropDown()
            }

            // One year list feeds both the start and end dropdowns, so both offer the same
            // choices; their order is checked only by the add button.
            mDatabaseReference.child("passing_year")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) { showConfirmation(this@ProfileEditActivity, databaseError.message) }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val yearList = ArrayList<String>()
                            for (ds in dataSnapshot.children) {
                                // Years are stored as Ints and turned into strings for display. A
                                // missing or non-Int "year" is skipped.
                                yearList.add(ds.child("year").getValue(Int::class.java)?.toString()?:continue)
                            }
                            // A single adapter instance is shared by both year fields.
                            val yearArrayAdapter = ArrayAdapter(this@ProfileEditActivity, android.R.layout.simple_dropdown_item_1line, yearList)
                            startYearAutoCompleteText.setAdapter(yearArrayAdapter)
                            endYearAutoCompleteText.setAdapter(yearArrayAdapter)
                        }
                    })
            startYearAutoCompleteText.setFocusableInTouchMode(false)
            // Stores the start-year pick for the add button's checks.
            startYearAutoCompleteText.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                startYear = parent?.getItemAtPosition(position) as String
            }
            startYearInputLayout.setOnClickListener {
                startYearAutoCompleteText.showDropDown()
            }
            endYearAutoCompleteText.setFocusableInTouchMode(false)
            // Stores the end-year pick for the add button's checks.
            endYearAutoCompleteText.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                endYear = parent?.getItemAtPosition(position) as String
            }
            endYearInputLayout.setOnClickListener {
                endYearAutoCompleteText.showDropDown()
            }
        }
    }

    /**
     * The save item is forced onto the toolbar as an action, and its click is handled by this
     * listener instead of onOptionsItemSelected.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.app_menu, menu)
        val menuSave = menu?.findItem(R.id.app_menu_save)
        menuSave?.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menuSave?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // The user is fetched from the repo again at click time. If it is null, nothing is
                // saved, but the click is still reported as handled.
                val user = userRepo.get()
                user?.let {
                    // The views are looked up again here because the onCreate references are local
                    // to that method.
                    val currentCityInputLayout = findViewById<TextInputLayout>(R.id.currentCityInputLayout)
                    val homeTownInputLayout = findViewById<TextInputLayout>(R.id.homeTownInputLayout)
                    val nameInputLayout = findViewById<TextInputLayout>(R.id.nameInputLayout)

                    // The fields are read at click time, so anything typed since onCreate is what
                    // gets saved.
                    it.currentCity = currentCityInputLayout.editText?.text.toString()
                    it.homeTown = homeTownInputLayout.editText?.text.toString()
                    it.name = nameInputLayout.editText?.text.toString()

                    // The view model is scoped to this activity; it receives the activity and the
                    // updated user object.
                    ViewModelProviders.of(this@ProfileEditActivity).get(UserViewModel::class.java)
                            .updateUserDetails(this@ProfileEditActivity, it)
                }
                // Returning true marks the click as consumed.
                return true
            }
        })
        return super.onPrepareOptionsMenu(menu)
    }
}
