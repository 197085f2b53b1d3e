package com.pelritia.unitejnv

import android.app.Activity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.activities.NewPostActivity
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.UserRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J9-J24: posts written, opened, liked, commented, reported, deleted and moderated from MainActivity. */
class PostsTest : AppTest() {

    private fun signUp(uid: String, name: String, vararg status: UserStatus) {
        signIn(uid)
        App.postLogin()
        await {
            UserRepo.getInstance().pushUserDetails(User(uid, name, state = "Kerala", jnv = "JNV Kottayam", passingYear = "2015",
                profileImage = FeedImage(imageUrl = "https://example.com/$uid.png"), userStatus = mutableListOf(UserStatus.USER, *status)))
        }
    }

    /** The stored posts, newest first. */
    private fun stored(): List<FeedData> = await {
        FeedRepo.getInstance().queryFeeds(FirebaseFirestore.getInstance().collection("feeds").orderBy("timestamp", Query.Direction.DESCENDING))!!
    }

    private fun newPost(): NewPostActivity {
        val main = launchApp()
        shadowOf(main).clickMenuItem(R.id.main_menu_new_post)
        return start(shadowOf(app).nextStartedActivity) as NewPostActivity
    }

    /** Opens the drop-down under frame and chooses item, as a tap on it would. */
    private fun choose(screen: Activity, frame: Int, spinner: Int, item: Any) {
        screen.findViewById<View>(frame).performClick()
        val view = screen.findViewById<AutoCompleteTextView>(spinner)
        view.listSelection = (0 until view.adapter.count).first { view.adapter.getItem(it) == item }
        view.performCompletion()
        idle()
    }

    private fun options(screen: Activity, spinner: Int) =
        screen.findViewById<AutoCompleteTextView>(spinner).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    private fun save(screen: Activity) {
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.app_menu_save, 0)
        idle()
    }

    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageHeader).text.toString()

    private fun confirm() {
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirmationPositiveButton).performClick()
        idle()
    }

    @Test
    fun textPostIsStoredAndAppearsFirstInItsTab() {
        signUp("u1", "Asha")
        await { FeedRepo.getInstance().pushFeedToFirestore(FeedRepo.feedPath(), FeedData(feed = Feed(userId = "u1", text = "older", type = Type.STATE, feedState = "Kerala"))) }
        val screen = newPost()
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.POST)
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.STATE)
        screen.findViewById<EditText>(R.id.feed_edit_text).setText("hello Kerala")
        save(screen)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Successful..!", message())
        confirm()
        assertTrue(screen.isFinishing)

        val feed = stored().first().feed
        assertEquals(listOf("hello Kerala", "u1", Category.POST, Type.STATE, "Kerala", "JNV Kottayam"),
            listOf(feed.text, feed.userId, feed.category, feed.type, feed.feedState, feed.feedJNV))
        assertNotNull(feed.timestamp)

        val pager = launchApp().findViewById<ViewPager>(R.id.post_tab_pager)
        waitUntil { texts(pager).contains("older") }
        val shown = texts(pager)
        assertTrue(shown.indexOf("hello Kerala") in 0 until shown.indexOf("older"))
    }

    @Test
    fun postChecksCategoriesAndHelpRules() {
        signUp("u1", "Asha", UserStatus.DISABLE_HELP_FEED)
        var screen = newPost()
        assertEquals(listOf(Category.POST, Category.HELP), options(screen, R.id.feed_category_spinner))
        save(screen)
        assertEquals("Please choose a category", message())
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.HELP)
        assertEquals("HELP category rules", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.header_text).text.toString())
        save(screen)
        assertTrue(message().startsWith("Your access to post in HELP section is disable"))
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.POST)
        save(screen)
        assertEquals("Please choose a type", message())
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.JNV)
        save(screen)
        assertEquals("Field cannot be blank", message())
        assertTrue(stored().isEmpty())

        signUp("u2", "Bala", UserStatus.ADMIN)
        screen = newPost()
        assertEquals(listOf(Category.POST, Category.ANNOUNCEMENT, Category.HELP), options(screen, R.id.feed_category_spinner))
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.ANNOUNCEMENT)
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.PUBLIC)
        screen.findViewById<EditText>(R.id.feed_edit_text).setText("news")
        save(screen)
        waitUntil { stored().isNotEmpty() }
        assertEquals(Category.ANNOUNCEMENT, stored().first().feed.category)
    }
}
