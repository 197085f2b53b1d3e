/*
 * Checks profile visibility, profile and cover editing, the user searches, the classmates list and
 * the user count, all reached through MainActivity's menu and settings entries. Users are written
 * with signUp before any screen starts, main signs one in and launches the app, and menu or
 * setting clicks an entry and follows to the screen it started. pick works a drop-down as a tap
 * would, message reads and closes the validation dialog, list waits for a recycler to reach a row
 * count, and stored reads a user back so that saves can be checked against the store.
 */
package com.pelritia.unitejnv

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.storage.FirebaseStorage
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.common.firebase.FirebaseStorageHelper
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.enums.ProfileVisibility
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.JNV
import com.pelritia.unitejnv.models.State
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.models.UserCount
import com.pelritia.unitejnv.models.UserJNVs
import com.pelritia.unitejnv.repos.UserRepo
import com.zhihu.matisse.PickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import java.io.File

/** Profiles, profile editing, the user searches, classmates and the user count. */
class PeopleTest : AppTest() {

    /** Writes uid's user document as the app does, Kerala / JNV Kottayam / 2015 unless told otherwise. */
    private fun signUp(uid: String, name: String, state: String = "Kerala", jnv: String = "JNV Kottayam", year: String = "2015", more: User.() -> Unit = {}) =
        await {
            // more runs on the new User before the write, so a test can set visibility, city,
            // images or schools in the same call; the profile image uid is p- plus the uid, which
            // the cover test relies on.
            UserRepo.getInstance().pushUserDetails(User(uid, name, state = state, jnv = jnv, passingYear = year,
                profileImage = FeedImage(uid = "p-$uid", imageUrl = "https://example.com/$uid.png")).apply(more))
        }

    /** Signs uid in and starts the app, which lands on MainActivity. */
    private fun main(uid: String): Activity {
        // Only signs in and launches; the user documents must already be written with signUp.
        signIn(uid)
        return launchApp()
    }

    private fun menu(screen: Activity, item: Int): Activity {
        shadowOf(screen).clickMenuItem(item)
        return follow(screen)
    }

    private fun setting(screen: Activity, key: String): Activity {
        // Selecting the settings item puts a PreferenceFragmentCompat in main_container; the
        // preference found by key is clicked, and the screen it started is followed.
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        idle()
        val settings = (screen as MainActivity).supportFragmentManager.findFragmentById(R.id.main_container) as PreferenceFragmentCompat
        settings.findPreference<Preference>(key)!!.performClick()
        return follow(screen)
    }

    /**
     * Reads the document again on each call, so waits that use it see later writes.
     */
    private fun stored(uid: String) = await { UserRepo.getInstance().getUser(uid) }!!

    /** The text of the message dialog on screen, which is then closed with its button. */
    private fun message(): String {
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.messageHeader).text.toString()
        // Closing with the positive button lets the next validation show a fresh dialog, which
        // getLatestDialog then returns.
        dialog.findViewById<View>(R.id.confirmationPositiveButton).performClick()
        return text
    }

    /** Opens the drop-down of a picker field and picks value, as a tap on that row would. */
    private fun pick(screen: Activity, field: Int, value: String) {
        val auto = screen.findViewById<AutoCompleteTextView>(field)
        // The wait covers lists that fill later, such as the JNV list, which depends on the state
        // picked.
        waitUntil { auto.adapter != null && (0 until auto.adapter.count).any { auto.adapter.getItem(it) == value } }
        (auto.parent.parent as TextInputLayout).performClick()
        // The row index comes from the field's adapter; the popup's own list is then clicked at
        // that index with a view built from its adapter, as a tap would deliver it.
        val row = (0 until auto.adapter.count).first { auto.adapter.getItem(it) == value }
        val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        idle()
    }

    private fun list(screen: Activity, id: Int, rows: Int): List<String> {
        val list = screen.findViewById<RecyclerView>(id)
        // Waits for exactly rows children, then idles so the rows' bound texts settle before they
        // are read.
        waitUntil { list.childCount == rows }
        idle()
        return texts(list)
    }

    @Test
    fun stateProfileHidesItsDetailsFromAnotherState() {
        signUp("u1", "Asha")
        // u2 is in Karnataka with STATE visibility: u1 in Kerala gets the name but no details,
        // plus a visible fab, while u3 in Karnataka sees the details with the current city line.
        signUp("u2", "Bala", "Karnataka", "JNV Mysuru") { profileVisibility = ProfileVisibility.STATE; currentCity = "Mysuru" }
        signUp("u3", "Chitra", "Karnataka", "JNV Dharwad")

        val search = menu(main("u1"), R.id.main_menu_search)
        search.findViewById<EditText>(R.id.search_field).setText("Bala")
        search.findViewById<View>(R.id.search_button).performClick()
        list(search, R.id.search_recycler_view, 1)
        // The first result row is clicked, then follow returns the profile it opened.
        val profile = follow(search.also { search.findViewById<RecyclerView>(R.id.search_recycler_view).getChildAt(0).performClick() })
        assertEquals(ProfileActivity::class.java, profile.javaClass)
        waitUntil { profile.findViewById<TextView>(R.id.profile_user_name).text == "Bala" }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.scrollView).visibility)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.fab).visibility)

        main("u3")
        // After u3 signs in, the same profile intent is started again, so only the viewer changes.
        val seen = start(profile.intent)
        waitUntil { seen.findViewById<TextView>(R.id.profile_user_name).text == "Bala" }
        assertEquals(View.VISIBLE, seen.findViewById<View>(R.id.scrollView).visibility)
        assertTrue(texts(seen).contains("Live in Mysuru, India"))
    }

    @Test
    fun privateAndJnvProfilesHideFromOthersButNotFromMe() {
        // PRIVATE hides a profile from every other user and JNV hides it from a different JNV; u3
        // is in JNV Kottayam and u2 in JNV Ernakulam, so neither profile shows details to u3.
        signUp("u1", "Asha") { profileVisibility = ProfileVisibility.PRIVATE }
        signUp("u2", "Bala", jnv = "JNV Ernakulam") { profileVisibility = ProfileVisibility.JNV }
        signUp("u3", "Chitra")
        main("u3")
        for ((uid, name) in listOf("u1" to "Asha", "u2" to "Bala")) {
            val other = start(Intent(app, ProfileActivity::class.java).putExtra("userId", uid))
            waitUntil { other.findViewById<TextView>(R.id.profile_user_name).text == name }
            assertEquals(View.GONE, other.findViewById<View>(R.id.scrollView).visibility)
        }
        val mine = menu(main("u1"), R.id.main_menu_profile)
        waitUntil { mine.findViewById<TextView>(R.id.profile_user_name).text == "Asha" }
        // On one's own profile all of these show except the fab, the reverse of the fab seen on
        // another user's profile.
        val shown = listOf(R.id.scrollView, R.id.my_post_card_view, R.id.edit_profile_details, R.id.edit_timeline_image, R.id.fab)
        assertEquals(listOf(true, true, true, true, false), shown.map { mine.findViewById<View>(it).visibility == View.VISIBLE })
    }

    @Test
    fun changingTheCoverDeletesTheOldCoverOnly() {
        // A 2048-byte picture is written to the public Pictures folder and uploaded as both the
        // profile image and the cover, so both objects exist before the change.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val photo = File(pictures, "cover.png").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        for (uid in listOf("p-u1", "t-u1")) await { FirebaseStorageHelper.post("images/$uid", Uri.fromFile(photo)) }
        signUp("u1", "Asha") { timelineImage = FeedImage(uid = "t-u1", imageUrl = "https://example.com/t.png") }
        // The picker needs permission to read and write storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val profile = menu(main("u1"), R.id.main_menu_profile)
        waitUntil { profile.findViewById<TextView>(R.id.profile_user_name).text == "Asha" }
        profile.findViewById<View>(R.id.edit_timeline_image).performClick()
        // The cover button starts the picker for a result; the same intent builds the picker, so
        // it lists the picture written above.
        val request = shadowOf(profile).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PickerActivity::class.java, request.intent).setup().get()
        // The content's first child holds the grid: its first child is the list of cells, whose
        // first cell is selected, and its second child is clicked so the picker sets a result.
        val grid = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val cells = grid.getChildAt(0) as RecyclerView
        waitUntil { cells.childCount > 0 }
        cells.getChildAt(0).performClick()
        grid.getChildAt(1).performClick()
        // The picker's result code and intent are delivered back to the profile as the answer to
        // its request.
        shadowOf(profile).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // The cover uid changes once the new upload is saved; the profile image uid must stay
        // p-u1.
        waitUntil { stored("u1").timelineImage?.uid != "t-u1" }
        val newCover = stored("u1").timelineImage!!.uid
        assertTrue(stored("u1").timelineImage!!.photoUrl.isNotEmpty())
        // isSuccessful is read without waiting, so the check assumes the download url task has
        // already completed.
        val exists = { uid: String -> FirebaseStorage.getInstance().getReference("images/$uid").downloadUrl.isSuccessful }
        // The old cover object is gone, while the profile picture and the new cover remain.
        assertFalse(exists("t-u1"))
        assertTrue(exists("p-u1") && exists(newCover))
        assertEquals("p-u1", stored("u1").profileImage!!.uid)
    }

    /** A tall screen, where the list of schools under the form is in view. */
    @Test
    @Config(qualifiers = "h1600dp")
    fun editingTheProfileSavesNamePlacesAndSchools() {
        // One school entry exists before editing; it is removed further on.
        signUp("u1", "Asha") { userJNVs = mutableListOf(UserJNVs("Kerala", "JNV Kottayam", "2008", "2015")) }
        val profile = menu(main("u1"), R.id.main_menu_profile)
        profile.findViewById<View>(R.id.edit_profile_details).performClick()
        val edit = follow(profile)
        assertEquals("Edit Profile", edit.findViewById<Toolbar>(R.id.toolbar).title)
        for ((id, text) in listOf(R.id.nameInputLayout to "Asha K", R.id.currentCityInputLayout to "Kochi", R.id.homeTownInputLayout to "Pala")) {
            edit.findViewById<TextInputLayout>(id).editText!!.setText(text)
        }
        val add = edit.findViewById<View>(R.id.add_button)
        // Adding with nothing picked fails first on the state.
        add.performClick()
        assertEquals("Please choose your state", message())
        pick(edit, R.id.stateAutoCompleteText, "Kerala")
        pick(edit, R.id.jnvAutoCompleteText, "JNV Kottayam")
        // Picking a new state after a JNV clears the JNV, so the next add asks for it.
        pick(edit, R.id.stateAutoCompleteText, "Karnataka")
        add.performClick()
        assertEquals("Please choose your JNV", message())
        pick(edit, R.id.jnvAutoCompleteText, "JNV Mysuru")
        pick(edit, R.id.startYearAutoCompleteText, "2016")
        // Equal start and end years are rejected; the end year must be strictly greater.
        pick(edit, R.id.endYearAutoCompleteText, "2016")
        add.performClick()
        assertEquals("End year must be greater than 2016", message())
        pick(edit, R.id.endYearAutoCompleteText, "2018")
        add.performClick()
        // The new entry joins the original one, so the list grows to two rows.
        list(edit, R.id.recycler_view, 2)
        // Removing the first row, the original Kerala entry, leaves only the new one to save.
        edit.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<View>(R.id.closeButton).performClick()
        list(edit, R.id.recycler_view, 1)
        edit.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.app_menu_save, 0)
        // The screen finishes only once the save is done; the stored user then carries the new
        // name, city, home town and a single school.
        waitUntil { edit.isFinishing }

        val user = stored("u1")
        assertEquals(listOf("Asha K", "Kochi", "Pala"), listOf(user.name, user.currentCity, user.homeTown))
        assertEquals(listOf(UserJNVs("Karnataka", "JNV Mysuru", "2016", "2018")), user.userJNVs)
    }

    @Test
    fun searchByStateAndJnvAsksForBothPickers() {
        signUp("u1", "Asha")
        signUp("u2", "Bala", "Karnataka", "JNV Mysuru")
        signUp("u3", "Balu", "Karnataka", "JNV Dharwad")
        val search = menu(main("u1"), R.id.main_menu_search)
        search.findViewById<View>(R.id.search_button).performClick()
        // With the advanced option off and no name typed, the search refuses to run.
        assertEquals("Please enter a name!", message())
        search.findViewById<View>(R.id.yes_radio_button).performClick()
        // The yes radio button reveals the state and JNV pickers.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.linear_layout).visibility)
        val button = search.findViewById<View>(R.id.advance_search_button)
        button.performClick()
        assertEquals("Please choose a state", message())
        pick(search, R.id.search_state_spinner, "Karnataka")
        button.performClick()
        assertEquals("Please choose a JNV", message())
        pick(search, R.id.search_jnv_spinner, "JNV Mysuru")
        button.performClick()
        // Only u2 is in JNV Mysuru; u3 shares the state but not the school. Each result row reads
        // name, JNV and state.
        assertEquals(listOf("Bala", "JNV Mysuru", "Karnataka"), list(search, R.id.search_recycler_view, 1))
        // Changing the state clears the picked JNV, so the search asks for one again.
        pick(search, R.id.search_state_spinner, "Kerala")
        button.performClick()
        assertEquals("Please choose a JNV", message())
    }

    @Test
    fun classmatesShareStateJnvAndYear() {
        // u1 and u2 match on state, JNV and year; u3 differs in year and u4 in JNV. u2 has no
        // profile image and still counts, and the signed-in user is listed too.
        signUp("u1", "Asha")
        signUp("u2", "Bala") { profileImage = null }
        signUp("u3", "Chitra", year = "2016")
        signUp("u4", "Devi", jnv = "JNV Ernakulam")
        val classmates = setting(main("u1"), "my_classmates")
        assertEquals("My Classmates", classmates.findViewById<Toolbar>(R.id.toolbar).title)
        // Other texts in the rows are filtered out, so only names are compared, in list order.
        val names = list(classmates, R.id.recycler_view, 2).filter { it in listOf("Asha", "Bala", "Chitra", "Devi") }
        assertEquals(listOf("Asha", "Bala"), names)
    }

    @Test
    fun userCountListsStatesThatOpenIntoTheirJnvs() {
        signUp("u1", "Asha")
        // A total of 3 over two states, each with one JNV whose count equals its state's count.
        val count = UserCount(3, mutableListOf(
            State(false, "Kerala", 2, mutableListOf(JNV("JNV Kottayam", 2))),
            State(false, "Karnataka", 1, mutableListOf(JNV("JNV Mysuru", 1)))))
        await { FirestoreHelper.post("extra", "user_count", count, true) }
        val screen = setting(main("u1"), "total_navodayan")
        // The toolbar title carries the total once the document loads.
        waitUntil { screen.findViewById<Toolbar>(R.id.toolbar).title == "Total Navodayan Join: 3" }
        assertEquals(listOf("Kerala : 2", "Karnataka : 1"), list(screen, R.id.recycler_view, 2))
        // Tapping the second state's card opens it: its JNV row appears after it, while the first
        // state stays closed.
        screen.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(1).findViewById<View>(R.id.card_view).performClick()
        idle()
        assertEquals(listOf("Kerala : 2", "Karnataka : 1", "JNV Mysuru : 1"), texts(screen.findViewById<View>(R.id.recycler_view)))
    }
}
