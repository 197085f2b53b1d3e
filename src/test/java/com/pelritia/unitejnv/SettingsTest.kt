/*
 * Robolectric tests that drive the Settings screen the way a user would. Each test first signs up
 * a user with a chosen status and JNV. Most tests then open Settings from the bottom navigation,
 * click preferences by key, and check the dialog, toast, started intent, Firestore document or
 * next screen that follows. The user's status decides which admin preferences work, so signUp must
 * run before Settings is opened. The helpers are used in a fixed order: click a preference, take
 * the newest dialog, fill its text layouts, press publish, then read the document back from the
 * extra collection or follow to the next activity and read its list.
 */
package com.pelritia.unitejnv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelritia.unitejnv.activities.AboutUsActivity
import com.pelritia.unitejnv.activities.FAQActivity
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.activities.ReleaseNotesActivity
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.fragments.SettingsFragment
import com.pelritia.unitejnv.helpers.SharedPreferenceHelper
import com.pelritia.unitejnv.helpers.showAddJNVDialog
import com.pelritia.unitejnv.models.FAQs
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.JNV
import com.pelritia.unitejnv.models.ReleaseNotes
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.UserRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings and what it opens: theme, FAQ, release notes, about, outside links, and the JNV count dialog. */
class SettingsTest : AppTest() {

    /**
     * Signs uid in and runs the post-login step, then waits until a full user record is pushed:
     * state Kerala, passing year 2015, a profile image URL built from the uid, and one status,
     * USER by default. The JNV and state set here are what the Add JNV dialog test counts users
     * by.
     */
    private fun signUp(uid: String, status: UserStatus = UserStatus.USER, jnv: String = "JNV Kottayam") {
        signIn(uid)
        App.postLogin()
        // The push is awaited so later steps see the stored user. A second call signs in another
        // uid over the first, as the admin-category test does with u1 and then u2.
        await {
            UserRepo.getInstance().pushUserDetails(User(uid, "Name $uid", state = "Kerala", jnv = jnv, passingYear = "2015",
                profileImage = FeedImage(imageUrl = "https://example.com/$uid.png"), userStatus = mutableListOf(status)))
        }
    }

    /** Opens Settings from the bottom navigation of screen (by default, the app launched). */
    private fun settings(screen: Activity = launchApp()): Pair<Activity, SettingsFragment> {
        // Selecting the item is not enough on its own: idle() runs the pending main-thread work so
        // the fragment is in main_container before it is looked up. The cast fails the test if any
        // other fragment is there.
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        idle()
        // The activity is returned with the fragment so tests can follow what it starts or open
        // Settings on it again.
        return screen to (screen as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.main_container) as SettingsFragment
    }

    /** Picks the theme at index from the theme list's dialog. */
    private fun SettingsFragment.pickTheme(index: Int) {
        click("app_theme")
        // androidx.preference shows a list preference's choices in a DialogFragment added under
        // this fixed tag. The dialog must already be up, which the idle() inside click ensures.
        val choice = parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        val list = (choice.dialog as AlertDialog).listView
        // Clicking row index picks the entry at that position, so index 2 is the third theme,
        // which the first test expects to be stored as ARAVALI.
        list.performItemClick(list, index, index.toLong())
        idle()
    }

    private fun SettingsFragment.click(key: String) {
        // The !! makes an unknown key fail the test at once instead of clicking nothing.
        findPreference<Preference>(key)!!.performClick()
        idle()
    }

    /**
     * This is the last dialog shown anywhere in the app, so it is read right after the click that
     * opens it.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Writes into the EditText inside the TextInputLayout with this id. The same two ids hold
     * question and answer in the FAQ dialog, and version and notes in the release-note dialog.
     */
    private fun Dialog.fill(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)

    private fun Dialog.publish() {
        findViewById<View>(R.id.publishButton).performClick()
        idle()
    }

    /**
     * Reads the named document of the extra collection, where published FAQs and release notes
     * land. exists() on it tells whether anything was published yet.
     */
    private fun document(name: String) = await { FirestoreHelper.getDocument("extra", name, false) }.value!!

    /**
     * Returns the screen's list only once it has at least one row, since rows appear after the
     * data is loaded.
     */
    private fun list(screen: Activity): RecyclerView =
        screen.findViewById<RecyclerView>(R.id.recycler_view).also { list -> waitUntil { list.childCount > 0 } }

    /**
     * The cast assumes the theme paints the toolbar with a plain color.
     */
    private fun toolbarColor(screen: Activity) = (screen.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color

    @Test
    fun themeChangeRestartsTheAppInTheNewTheme() {
        // Picking index 2 stores ARAVALI, finishes the old screen and starts a new MainActivity
        // whose toolbar has the aravaliPrimary color.
        signUp("u1")
        val (screen, fragment) = settings()
        fragment.pickTheme(2)
        // follow is given the old screen to reach the activity it started.
        val restarted = follow(screen)

        assertEquals("ARAVALI", SharedPreferenceHelper(app).getString("app_theme"))
        assertTrue(screen.isFinishing)
        assertEquals(MainActivity::class.java, restarted.javaClass)
        val aravali = app.resources.getColor(R.color.aravaliPrimary)
        assertEquals(aravali, toolbarColor(restarted))

        // The theme in use picked again restarts nothing.
        val again = settings(restarted).second
        again.pickTheme(2)
        assertFalse(restarted.isFinishing)
        // Opening the FAQ screen after the restart shows that the stored theme reaches other
        // activities too.
        again.click("view_faq")
        val faq = follow(restarted)
        assertEquals(FAQActivity::class.java, faq.javaClass)
        assertEquals(aravali, toolbarColor(faq))
    }

    @Test
    fun faqAddedByAnEditorIsListedAndExpands() {
        signUp("u1", UserStatus.EDITOR)
        val (screen, fragment) = settings()
        fragment.click("add_faq")
        val add = dialog()
        // Only the question is filled at first. Publishing with a blank answer shows the toast and
        // writes nothing, which the missing document proves.
        add.fill(R.id.app_version_layout, "How to post?")
        add.publish()
        assertEquals("Field cannot be blank", ShadowToast.getTextOfLatestToast())
        assertFalse(document("faq").exists())

        add.fill(R.id.text_layout, "Tap the pen.")
        add.publish()
        // With both fields filled, publish closes the dialog, but the write lands later, hence the
        // waitUntil.
        assertFalse(add.isShowing)
        waitUntil { document("faq").exists() }
        // single() also checks that exactly one FAQ was stored.
        assertEquals("How to post?", document("faq").toObject(FAQs::class.java)!!.FAQs.single().question)

        fragment.click("view_faq")
        val faq = follow(screen)
        val rows = list(faq)
        // The screen's texts are the heading and the numbered question; the answer is not among
        // them until its card is expanded.
        assertEquals(listOf("FAQs", "1. How to post?"), texts(faq))
        // The first click on the card expands it to show the answer, and the second collapses it
        // again.
        rows.getChildAt(0).findViewById<View>(R.id.card_view).performClick()
        idle()
        assertTrue("Tap the pen." in texts(rows))
        rows.getChildAt(0).findViewById<View>(R.id.card_view).performClick()
        idle()
        assertFalse("Tap the pen." in texts(rows))
    }

    @Test
    fun releaseNoteAddedByAnAdminIsListedFirst() {
        signUp("u1", UserStatus.ADMIN)
        val (screen, fragment) = settings()
        // The second note's text holds a dash. The stored note splits it into two lines, Fixed
        // crash and Faster load, as the check on index 1 shows.
        listOf("1.0" to "First", "2.0" to "Fixed crash-Faster load").forEachIndexed { index, (version, text) ->
            fragment.click("add_release_note")
            val add = dialog()
            add.fill(R.id.app_version_layout, version)
            add.fill(R.id.text_layout, text)
            add.publish()
            // Each publish is waited for until the stored list has index + 1 notes, so the next
            // dialog is not opened before the previous note is saved.
            waitUntil { document("release_note").toObject(ReleaseNotes::class.java)?.releaseNotes?.size == index + 1 }
        }
        // The stored list keeps publish order, so index 1 is version 2.0.
        assertEquals(listOf("Fixed crash", "Faster load"), document("release_note").toObject(ReleaseNotes::class.java)!!.releaseNotes[1].text)

        fragment.click("release_notes")
        val notes = follow(screen)
        assertEquals(ReleaseNotesActivity::class.java, notes.javaClass)
        // The screen shows notes newest first: row 0 is 2.0 and row 1 is 1.0. In a row, text 0 is
        // the starred version heading and text 2 holds one bullet per stored line.
        val rows = list(notes)
        assertEquals("\u2b50 App version : 2.0", texts(rows.getChildAt(0))[0])
        assertEquals("\u2022 Fixed crash\n\u2022 Faster load", texts(rows.getChildAt(0))[2].trim())
        assertEquals("\u2b50 App version : 1.0", texts(rows.getChildAt(1))[0])
    }

    @Test
    fun adminCategoryOnlyForAdminOrEditorAndReleaseNotesOnlyForAdmin() {
        signUp("u1")
        // A plain USER does not see the admin_settings category at all.
        assertFalse(settings().second.findPreference<Preference>("admin_settings")!!.isVisible)

        // An EDITOR sees the category, but release notes and feed reports answer with a dialog
        // asking for ADMIN; these are the two keys checked.
        signUp("u2", UserStatus.EDITOR)
        val fragment = settings().second
        assertTrue(fragment.findPreference<Preference>("admin_settings")!!.isVisible)
        fragment.click("add_release_note")
        assertEquals("Required ADMIN permission", dialog().findViewById<TextView>(R.id.messageHeader).text.toString())
        fragment.click("help_feed_reports")
        assertEquals("Required ADMIN permission", dialog().findViewById<TextView>(R.id.messageHeader).text.toString())
    }

    @Test
    fun aboutUsShowsItsItemsAndOpensTheProfile() {
        signUp("u1")
        val (screen, fragment) = settings()
        fragment.click("about_us")
        val about = follow(screen)
        assertEquals(AboutUsActivity::class.java, about.javaClass)
        // The version text is fixed in this check, so it has to change whenever the app's version
        // does.
        assertTrue(texts(about).containsAll(listOf("App version : 1.3.3", "Connect with me", "My Profile", "Facebook", "Like Unite JNV", "Email me")))

        var item: View = findText(about.window.decorView, "My Profile")!!
        // The text view itself may not take clicks, so this walks up its parents to the first view
        // that has a click listener.
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, started.component!!.className)
        // The profile opened carries a fixed userId, not the signed-in u1.
        assertEquals("EPhLQ63Gvcfu03FgcmKgTZqG2xn2", started.getStringExtra("userId"))
    }

    /**
     * Depth-first search in child order for the first TextView whose whole text equals text; gives
     * null when none does.
     */
    private fun findText(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun shareRatePrivacyAndTermsStartTheirIntents() {
        signUp("u1")
        val fragment = settings().second
        // Clears activities started earlier so that each nextStartedActivity below is one started
        // by these clicks.
        shadowOf(app).clearNextStartedActivities()
        val store = "https://play.google.com/store/apps/details?id=com.pelritia.unitejnv"

        fragment.click("share_unite_jnv")
        // Share wraps a plain-text ACTION_SEND in a chooser, and the shared text ends with the
        // store link.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(store))

        // Each of the other keys starts ACTION_VIEW on its own URL; rating uses the same store
        // link as sharing.
        for ((key, url) in listOf("rate_unite_jnv" to store, "privacy_policy" to "https://policies.example/p/blog-page.html",
                "term_n_condition" to "https://policies.example/p/blog-page_17.html")) {
            fragment.click(key)
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, view.action to view.dataString)
        }
    }

    @Test
    fun addJnvDialogCountsThatJnvsUsers() {
        // u3 is at JNV Ernakulam, while u2 and u1 take the default JNV Kottayam, all in Kerala, so
        // Kottayam counts 2 users.
        signUp("u3", jnv = "JNV Ernakulam")
        signUp("u2")
        signUp("u1", UserStatus.ADMIN)
        val screen = launchApp() as AppCompatActivity
        var picked: Pair<String, JNV>? = null
        // The callback keeps the state and JNV that the dialog hands back on add.
        showAddJNVDialog(screen) { state, jnv -> picked = state to jnv }
        idle()
        val add = dialog()

        // Waits for the field's adapter, opens the dropdown, selects the row whose item equals
        // name exactly (first() throws if there is none) and completes it, as a tap would.
        fun pick(id: Int, name: String) {
            val field = add.findViewById<AutoCompleteTextView>(id)
            waitUntil { field.adapter != null }
            field.showDropDown()
            idle()
            field.listSelection = (0 until field.adapter.count).first { field.adapter.getItem(it) == name }
            field.performCompletion()
            idle()
        }
        pick(R.id.stateAutoCompleteText, "Kerala")
        pick(R.id.JNVAutoCompleteText, "JNV Kottayam")
        val count = add.findViewById<TextInputLayout>(R.id.text_layout).editText!!
        // 2 is u1 and u2 at Kottayam; u3 is not counted, being at Ernakulam.
        waitUntil { count.text.toString() == "2" }
        // A JNV without users replaces the earlier pick with a count of 0.
        pick(R.id.JNVAutoCompleteText, "JNV Thiruvananthapuram")
        waitUntil { count.text.toString() == "0" }

        // Add hands back the state and the last JNV with the count shown, 0, and closes the
        // dialog.
        add.findViewById<View>(R.id.addButton).performClick()
        assertEquals("Kerala" to JNV("JNV Thiruvananthapuram", 0), picked)
        assertFalse(add.isShowing)
    }
}
