/*
 * Collects a profile for the signed-in account and hands it to a view model to register it.
 * onCreate wires up dropdowns whose choices load once from the Firebase Realtime Database nodes
 * "states" and "passing_year", and from "jnvs/<state>" after a state is picked. Picks are kept in
 * local variables that the listener lambdas capture. The register button checks connectivity,
 * builds a User from those variables, validates the required fields in order, then shows a
 * progress view and calls registerUser. The nested DatePickerFragment shows a date dialog that
 * reports back through a listener, which onCreate reattaches when the screen is recreated.
 */
package com.pelritia.unitejnv.activities

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.utils.isInternetAvailable
import com.pelritia.unitejnv.view_models.UserViewModel
import java.text.DateFormat
import java.util.Calendar

class NewUserSignUpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_new_user_sign_up)
        val database = FirebaseDatabase.getInstance()
        val reference = database.reference
        // These captured locals hold the current picks; each starts empty and is reset to empty
        // whenever onCreate runs again, and the register checks treat empty as not chosen.
        var genderText : String =""
        var stateText : String =""
        var jnvText : String =""
        var passingYearText : String = ""
        var dateOfBirth : String = ""

        //Sign-up fields
        val emailLayout = findViewById<TextInputLayout>(R.id.register_email_text)
        val nameLayout = findViewById<TextInputLayout>(R.id.register_name_text)
        val genderLayout = findViewById<TextInputLayout>(R.id.register_gender_spinner)
        val stateLayout = findViewById<TextInputLayout>(R.id.register_state_spinner)
        val jnvLayout = findViewById<TextInputLayout>(R.id.register_jnv_spinner)
        val passingYearLayout = findViewById<TextInputLayout>(R.id.register_passout_year_spinner)
        val button = findViewById<Button>(R.id.register_button)

        val genderAutoComplete = findViewById<AutoCompleteTextView>(R.id.genderAutoCompleteText)
        val stateAutoComplete = findViewById<AutoCompleteTextView>(R.id.stateAutoCompleteText)
        val jnvAutoComplete = findViewById<AutoCompleteTextView>(R.id.JNVAutoCompleteText)
        val yearAutoComplete = findViewById<AutoCompleteTextView>(R.id.yearAutoCompleteText)
        val dobAutoComplete = findViewById<TextInputEditText>(R.id.dobAutoCompleteText)

        // The email field is prefilled from the app's own FirebaseAuth class rather than typed by
        // the user.
        emailLayout.editText?.setText(FirebaseAuth().userEmail())
        val dobListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance()
            // DatePickerDialog reports a zero-based month, the same base Calendar.MONTH uses, so
            // it is passed through unchanged.
            calendar.set(Calendar.YEAR,year)
            calendar.set(Calendar.MONTH,month)
            calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth)
            // The same locale-formatted text goes to the field and to dateOfBirth, e.g. 5 March
            // 1998 becomes "Mar 5, 1998" under US English, so the stored date depends on the
            // device locale.
            val currentDate : String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.time)
            dobAutoComplete.setText(currentDate)
            dateOfBirth = currentDate
        }
        // A picker restored with the screen takes this screen's listener.
        (supportFragmentManager.findFragmentByTag("dob") as DatePickerFragment?)?.listener = dobListener

        // With focus in touch mode off, a tap fires the click listener instead of opening the
        // keyboard, so the field can only be filled through the picker.
        dobAutoComplete.isFocusableInTouchMode = false
        dobAutoComplete.setOnClickListener{
            // The "dob" tag must match the lookup above, or a restored picker keeps no listener.
            DatePickerFragment(dobListener).show(supportFragmentManager,"dob")
        }
        val genderList = arrayListOf<String>()
        genderList.add("Male")
        genderList.add("Female")

        //Gender auto complete dropdown
        val genderAdapter = ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,genderList)
        genderAutoComplete.setAdapter(genderAdapter)
        // Typing is blocked, so genderText changes only when an item is picked from the list.
        genderAutoComplete.isFocusableInTouchMode = false
        genderAutoComplete.setOnItemClickListener { parent, view, position, id ->
            genderText = parent.getItemAtPosition(position) as String
        }
        // Tapping the surrounding layout also opens the list.
        genderLayout.setOnClickListener {
            genderAutoComplete.showDropDown()
        }

        //State/UT auto complete dropdown

        stateAutoComplete.isFocusableInTouchMode = false
        // Picking a state clears the JNV choice, then loads that state's JNVs; until the first
        // answer arrives, the JNV field has no adapter and its dropdown shows nothing.
        stateAutoComplete.setOnItemClickListener { parent, view, position, id ->
            stateText = parent.getItemAtPosition(position) as String
            // A JNV picked under the previous state is dropped.
            jnvText = ""
            jnvAutoComplete.setText("")
            // The state name as picked is used directly as the child key under "jnvs".
            reference.child("jnvs").child(stateText).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val jnvList = arrayListOf<String>()
                    dataSnapshot.children.forEach{
                        // Children without a string "jnv" value are skipped rather than added as
                        // blanks.
                        val value = it.child("jnv").getValue(String::class.java)?: return@forEach
                        jnvList.add(value)
                    }
                    //JNV auto complete dropdown
                    val jnvAdapter = ArrayAdapter<String>(this@NewUserSignUpActivity,android.R.layout.simple_dropdown_item_1line,jnvList)
                    // A new adapter replaces the previous state's list, so JNVs never mix across
                    // states.
                    jnvAutoComplete.setAdapter(jnvAdapter)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // Read failures, such as a denied permission, are shown to the user and leave
                    // the dropdown as it was.
                    showConfirmation(this@NewUserSignUpActivity, databaseError.message)
                }
            })
        }
        stateLayout.setOnClickListener {
            stateAutoComplete.showDropDown()
        }

        //JNV auto complete dropdown
        jnvAutoComplete.isFocusableInTouchMode = false
        jnvAutoComplete.setOnItemClickListener { parent, view, position, id ->
            jnvText = parent.getItemAtPosition(position) as String
        }
        jnvLayout.setOnClickListener {
            jnvAutoComplete.showDropDown()
        }

        //Passing year auto complete dropdown
        yearAutoComplete.isFocusableInTouchMode = false
        yearAutoComplete.setOnItemClickListener { parent, view, position, id ->
            passingYearText =  parent.getItemAtPosition(position) as String
        }
        passingYearLayout.setOnClickListener {
            yearAutoComplete.showDropDown()
        }

        //Data loading from firebase [ STATES AND UTs]
        reference.child("states").addListenerForSingleValueEvent(object :
                ValueEventListener {
            // States are read once per onCreate, in the snapshot's child order, and are not
            // refreshed afterwards.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val stateList = arrayListOf<String>()
                dataSnapshot.children.forEach{
                    val value = it.child("state").getValue(String::class.java)?: return@forEach
                    stateList.add(value)
                }
                val stateAdapter = ArrayAdapter<String>(this@NewUserSignUpActivity,android.R.layout.simple_dropdown_item_1line,stateList)
                stateAutoComplete.setAdapter(stateAdapter)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                showConfirmation(this@NewUserSignUpActivity, databaseError.message)
            }
        })

        //Data loading from firebase [ PASSING YEARS]
        reference.child("passing_year").addListenerForSingleValueEvent(object :
                ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val yearList = arrayListOf<String>()
                dataSnapshot.children.forEach{
                    // Years are read as Int and shown as strings, e.g. 2010 becomes "2010", which
                    // is what passingYearText then holds; a child whose "year" is not read as Int
                    // is skipped.
                    val value = it.child("year").getValue(Int::class.java)?: return@forEach
                    yearList.add(value.toString())
                }
                val yearAdapter = ArrayAdapter<String>(this@NewUserSignUpActivity,android.R.layout.simple_dropdown_item_1line,yearList)
                yearAutoComplete.setAdapter(yearAdapter)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                showConfirmation(this@NewUserSignUpActivity, databaseError.message)
            }
        })

        //Register button
        button.setOnClickListener {

            // Connectivity is checked before anything is read or validated.
            if (!isInternetAvailable(this)) {
                showConfirmation(this, "Internet connection required!!")
                return@setOnClickListener
            }

            val user = User()
            user.name = nameLayout.editText?.text.toString()
            user.gender= genderText
            user.state = stateText
            user.jnv = jnvText
            user.passingYear = passingYearText
            user.dateOfBirth = dateOfBirth
            // The profile image only carries the signed-in account's photo URL; its other fields
            // keep their defaults.
            user.profileImage = FeedImage(imageUrl = FirebaseAuth().photoUrl())
            // Checks run in this order, and the first empty field shows its message and stops the
            // click; the date of birth is not among the required fields.
            if (TextUtils.isEmpty(user.name)){
                showConfirmation(this, "Name cannot be blank")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(user.gender)){
                showConfirmation(this, "Please choose your gender")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(user.state)){
                showConfirmation(this, "Please choose your state")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(user.jnv)){
                showConfirmation(this, "Please choose your JNV")
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(user.passingYear)){
                showConfirmation(this, "Please choose your pass out year")
                return@setOnClickListener
            }

            // The progress view is shown before registration starts and is passed to registerUser
            // along with the user.
            val progressBar = findViewById<SpinKitView>(R.id.register_progress_bar)
            progressBar.visibility = View.VISIBLE

            // ViewModelProviders.of(this) returns the model scoped to this activity, so repeated
            // taps reuse one UserViewModel instance.
            val viewModelUser = ViewModelProviders.of(this).get(UserViewModel::class.java)
            viewModelUser.registerUser(this, user, progressBar)
            findViewById<ScrollView>(R.id.scrollView).setBackgroundColor(ColorStore.getColorWithAlpha(Color.GRAY,1.0f))
        }
    }
    //Datepicker fragment
    // The default gives the no-argument constructor that Android uses to restore the picker.
    class DatePickerFragment(listener: DatePickerDialog.OnDateSetListener? = null) : DialogFragment(){
        /**
         * Mutable so that onCreate can attach the current screen's listener to a restored
         * fragment; while it is null, the dialog still opens but a chosen date goes nowhere.
         */
        var listener = listener
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The dialog always opens on today's date, not on a previously chosen birth date.
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)
            // The fragment must be attached when the dialog is built, since its activity is cast
            // to a non-null Context.
            return DatePickerDialog(this.activity as Context, listener, year, month, day)
        }
    }
}
