/*
 * Builds and shows the app's custom dialogs, each on a transparent window background and sized to
 * 90% of the screen width after it is shown. The confirmation dialogs report an OK or Yes press
 * through a callback. The release-note and FAQ dialogs check two text fields and append one entry
 * to a Firestore array, without waiting for the write before closing. The JNV dialog chains three
 * lookups: states, then that state's JNVs from the Realtime Database, then a Firestore user count.
 * It hands the picked state and JNV back when Add is pressed.
 */
package com.pelritia.unitejnv.helpers

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.text.Html
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ArrayAdapter
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.FullSizeImageAdapter
import com.pelritia.unitejnv.adapters.HelpItemAdapter
import com.pelritia.unitejnv.common.FIREBASEKEYS
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.FAQ
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.JNV
import com.pelritia.unitejnv.models.ReleaseNote
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.hide
import com.pelritia.unitejnv.utils.safeDismiss
import com.pelritia.unitejnv.utils.safeShow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows a single OK notice by delegating with showNegative false. The callback runs only on OK, so
 * closing the dialog by an outside touch (allowed by default) skips it.
 */
fun showConfirmation(
    context: Activity,
    message: String = "Saved",
    setCanceledOnTouchOutside: Boolean = true,
    callback: () -> Unit = {}
) {

    askForVerification(context, message, false, setCanceledOnTouchOutside) {
        callback.invoke()
    }
}

/**
 * The positive button reads "Yes" beside a visible No button, or "OK" when it is alone. The dialog
 * is dismissed before the callback runs. The negative button, or an outside touch when allowed,
 * closes it without calling back.
 */
fun askForVerification(
    context: Activity,
    message: String = "Exit without saving?",
    showNegative: Boolean = true,
    setCanceledOnTouchOutside: Boolean = false,
    callback: () -> Unit
) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.confirmation_dialog)
    dialog.setCanceledOnTouchOutside(setCanceledOnTouchOutside)
    val positiveText = if(showNegative) "Yes" else "OK"
    val header = dialog.findViewById<TextView>(R.id.messageHeader)
    header.text = message
    val positiveButton = dialog.findViewById<Button>(R.id.confirmationPositiveButton)
    val negativeButton = dialog.findViewById<Button>(R.id.confirmationNegativeButton)
    positiveButton.text = positiveText
    if(!showNegative)
        hide(negativeButton)
    positiveButton.setOnClickListener {
        dialog.safeDismiss()
        callback.invoke()
    }
    negativeButton.setOnClickListener {
        dialog.safeDismiss()
    }
    // Replaces the default window background with a transparent one, so only the layout's own
    // drawing shows.
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent);
    dialog.safeShow()
    // Width is 90% of the screen and height wraps the content; on a 1080 px wide screen the dialog
    // is 972 px wide.
    dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
        ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Collects an app version and note text, then appends one ReleaseNote under the
 * FIREBASEKEYS.RELEASE_NOTE.releaseNotes key, posted through FirestoreHelper.post with "extra" and
 * "release_note".
 */
fun showReleaseNoteDialog(context: AppCompatActivity) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.release_note_dialog)
    dialog.setCanceledOnTouchOutside(true)
    val addButton = dialog.findViewById<AppCompatButton>(R.id.publishButton)
    val appVersion = dialog.findViewById<TextInputLayout>(R.id.app_version_layout)
    val text = dialog.findViewById<TextInputLayout>(R.id.text_layout)

    addButton.setOnClickListener {
        // Both fields must be non-empty, though whitespace alone passes. Otherwise only a toast
        // shows and the dialog stays open for correction.
        if (appVersion.editText?.text.toString().isNotEmpty() && text.editText?.text.toString().isNotEmpty()) {
            val progressDialog = ProgressDialog.show(context, "", "Please wait..",)
            val releaseNote = ReleaseNote()
            releaseNote.appVersion = "App version : "+appVersion.editText?.text.toString()
            // Dashes separate the points: "Fix login-Faster feed" becomes ["Fix login", "Faster
            // feed"], and text with no dash stays a single item.
            releaseNote.text = text.editText?.text.toString().split("-").toMutableList()
            releaseNote.timestamp = System.currentTimeMillis()
            // arrayUnion adds the note to the stored array only if an equal element is not already
            // there, so earlier notes are kept.
            val map = hashMapOf<String,Any>(FIREBASEKEYS.RELEASE_NOTE.releaseNotes to  FieldValue.arrayUnion(releaseNote))
            // The post runs on the main dispatcher while the dialog below closes at once. The
            // progress dialog is dismissed only after post returns.
            kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                FirestoreHelper.post("extra", "release_note", map, true)
                progressDialog.dismiss()
            }
            dialog.safeDismiss()
        }
        else
            Toast.makeText(context,"Field cannot be blank",Toast.LENGTH_SHORT).show()

    }

    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.safeShow()
    dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
        ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Reuses the release-note layout, relabelling its fields as question and answer and the button as
 * Add. It applies the same blank check and arrayUnion append, posted with "extra" and "faq".
 */
fun showFAQDialog(context: AppCompatActivity) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.release_note_dialog)
    dialog.setCanceledOnTouchOutside(true)
    val addButton = dialog.findViewById<AppCompatButton>(R.id.publishButton)
    val question = dialog.findViewById<TextInputLayout>(R.id.app_version_layout)
    val answer = dialog.findViewById<TextInputLayout>(R.id.text_layout)
    addButton.text = "Add"
    question.hint = "Question"
    answer.hint = "Answer"
    addButton.setOnClickListener {
        if (question.editText?.text.toString().isNotEmpty() && answer.editText?.text.toString().isNotEmpty()) {
            val progressDialog = ProgressDialog.show(context, "", "Please wait..",)
            val faq = FAQ()
            faq.question = question.editText?.text.toString()
            faq.answer = answer.editText?.text.toString()
            val map = hashMapOf<String,Any>(FIREBASEKEYS.FAQ.faq to  FieldValue.arrayUnion(faq))
            kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                FirestoreHelper.post("extra", "faq", map, true)
                progressDialog.dismiss()
            }
            dialog.safeDismiss()
        }
        else
            Toast.makeText(context,"Field cannot be blank",Toast.LENGTH_SHORT).show()

    }
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.safeShow()
    dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
        ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * The first helpPoints entry becomes the header, and the whole list is passed to HelpItemAdapter.
 * An empty list makes helpPoints[0] throw, and the cast requires the context to be an
 * AppCompatActivity.
 */
fun showHelpDialog(
    context : Activity,
    helpPoints : MutableList<String>
) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.help_dialog)
    val header = dialog.findViewById<TextView>(R.id.header_text)
    header.text = helpPoints[0]
    val ok = dialog.findViewById<AppCompatButton>(R.id.ok_button)
    ok.setOnClickListener { dialog.dismiss() }
    val helpRV = dialog.findViewById<RecyclerView>(R.id.recycler_view)
    helpRV.layoutManager = LinearLayoutManager(context)
    helpRV.adapter = HelpItemAdapter(context as AppCompatActivity,helpPoints)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent);
    dialog.safeShow()
    dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
        ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Shows feed images in a horizontal RecyclerView above a row of bullet dots, one per image, that
 * follows the image in view. dots and lastPosition are captured by the scroll listener and kept
 * across scrolls.
 */
fun showFullSizeImage(
    context : Activity,
    feedImages : MutableList<FeedImage>
) {
    var dots: MutableList<TextView> = arrayListOf()
    var lastPosition = 0
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.image_dialog)
    dialog.setCanceledOnTouchOutside(true)
    val dotsLayout = dialog.findViewById<LinearLayout>(R.id.dots_layout)
    val recyclerView = dialog.findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(context)
    val adapter = FullSizeImageAdapter(context as AppCompatActivity,feedImages)
    val layoutManager =
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    // This horizontal manager is the one the scroll listener queries for the visible position.
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = adapter
    // One dot indicator per image, the first one highlighted
    if (feedImages.size > 1) {
        dots = arrayListOf()
        // With one image or none, no dots are built, and the size check in the listener keeps it
        // from reading dots.
        for (i in 0..feedImages.size-1) {

            val dot = TextView(context)
            dot.text = Html.fromHtml("&#8226;")
            dot.textSize = 35F
            dot.setTextColor(context.resources.getColor(R.color.colorTransparentWhite))
            dotsLayout.addView(dot)
            dots.add(dot)
        }
        if (dots.isNotEmpty()) {
            dots[lastPosition].setTextColor(context.resources.getColor(R.color.colorTransparentWhite))
            dots[0].setTextColor(context.resources.getColor(R.color.colorAccent))
            lastPosition = 0
        }
    }
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // Move the highlight to the dot of the image now in view
                    val currentPosition = layoutManager.findFirstVisibleItemPosition()
                    // Only settled scrolls update the dots. With three images, a swipe from the
                    // first to the second turns dots[0] transparent white and dots[1] accent, then
                    // lastPosition becomes 1.
                    if (feedImages.size > 1 && dots.isNotEmpty()) {
                        dots[lastPosition].setTextColor(context.resources.getColor(R.color.colorTransparentWhite))
                        dots[currentPosition].setTextColor(context.resources.getColor(R.color.colorAccent))
                        lastPosition = currentPosition
                    }
                }
            }
        }
    })
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent);
    dialog.safeShow()
    dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
        ViewGroup.LayoutParams.WRAP_CONTENT)
}


/**
 * Picking a state loads its JNVs, picking a JNV counts the users matching both picks, and pressing
 * Add returns the result. stateNode and jnv are shared by these listeners and read when Add is
 * pressed.
 */
fun showAddJNVDialog(context : AppCompatActivity, callback : (String,JNV) -> Unit) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.add_jnvs_dialog)
    dialog.setCanceledOnTouchOutside(true)
    val db = FirebaseFirestore.getInstance()
    val dbRT = FirebaseDatabase.getInstance().reference
    var stateNode = ""
    val jnv = JNV()

    val addButton = dialog.findViewById<AppCompatButton>(R.id.addButton)
    val stateInputLayout = dialog.findViewById<TextInputLayout>(R.id.state_layout)
    val jnvInputLayout = dialog.findViewById<TextInputLayout>(R.id.jnv_layout)
    val jnvCount = dialog.findViewById<TextInputLayout>(R.id.text_layout)
    val stateEditView = dialog.findViewById<AutoCompleteTextView>(R.id.stateAutoCompleteText)
    val jnvEditView = dialog.findViewById<AutoCompleteTextView>(R.id.JNVAutoCompleteText)

    // States load once, when the dialog opens, from the state field of each child under states.
    dbRT.child("states").addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(ds: DataSnapshot) {
            val data = arrayListOf<String>()
            ds.children.forEach {
                // A state without a "state" string is skipped.
                data.add(it.child("state").getValue(String::class.java)?: return@forEach)
            }
            val adapter = ArrayAdapter<String>(context,android.R.layout.simple_dropdown_item_1line,data)
            stateEditView.setAdapter(adapter)

        }
        // A load error is shown, and the dropdown stays empty.
        override fun onCancelled(databaseError: DatabaseError) { showConfirmation(context, databaseError.message) }

    })
    // The field cannot take focus on touch, so it cannot be typed into. Its dropdown opens from a
    // click on the surrounding layout.
    stateEditView.isFocusableInTouchMode = false
    stateEditView.setOnItemClickListener{parent,_ , position,_ ->
        stateNode = parent.getItemAtPosition(position) as String
        // Each state pick sets stateNode and reloads the JNV list from jnvs/<state>, replacing the
        // adapter. jnv keeps any earlier JNV pick until a new one is made.
        dbRT.child("jnvs").child(stateNode).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(ds: DataSnapshot) {
                val data = arrayListOf<String>()

                ds.children.forEach {
                    // An entry without a "jnv" string is skipped.
                    data.add(it.child("jnv").getValue(String::class.java)?: return@forEach)
                }

                val adapter = ArrayAdapter<String>(context,android.R.layout.simple_dropdown_item_1line,data)
                jnvEditView.setAdapter(adapter)

            }
            override fun onCancelled(databaseError: DatabaseError) { showConfirmation(context, databaseError.message) }

        })

    }
    stateInputLayout.setOnClickListener {
        stateEditView.showDropDown()
    }
    jnvEditView.isFocusableInTouchMode = false
    jnvEditView.setOnItemClickListener{parent,_ , position,_ ->
        val jnvName = parent.getItemAtPosition(position) as String

        // Counts users whose state and jnv fields match the picks, ordered by name. stateNode is
        // the last picked state, or empty if none was picked.
        val query = db.collection(UserRepo.collectionPath()).whereEqualTo(FIREBASEKEYS.USER.state,stateNode).whereEqualTo(FIREBASEKEYS.USER.jnv,jnvName).orderBy(FIREBASEKEYS.USER.name)
        kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
            val users = UserRepo.getInstance().getUsers(query)

            // A JNV without users counts 0; a null result (a failed read) leaves the count field
            // and jnv untouched, so they keep the values from any earlier pick.
            if(users != null) {
                jnvCount.editText?.setText(users.size.toString())
                jnv.jnvCount = users.size
                jnv.jnvName = jnvName
            }
        }
    }

    jnvInputLayout.setOnClickListener {
        jnvEditView.showDropDown()
    }

    // Add performs no checks. With nothing picked, the callback gets an empty state and a JNV with
    // its default fields, and a count still loading is not awaited.
    addButton.setOnClickListener {
          dialog.safeDismiss()
          callback(stateNode, jnv)
    }
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent);
    dialog.safeShow()
    dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
        ViewGroup.LayoutParams.WRAP_CONTENT)
}
