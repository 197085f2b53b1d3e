package com.pelritia.unitejnv

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.widget.ImageView
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListPopupWindow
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
import org.robolectric.Robolectric
import com.pelritia.unitejnv.activities.FeedActivity
import com.zhihu.matisse.PickerActivity
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J9-J24: posts written, opened, liked, commented, reported, deleted and moderated from MainActivity. */
class PostsTest : AppTest() {

    /**
     * On a device the app runs in the process named after its package, where WorkManager runs work;
     * Robolectric leaves the app's process name unset, and WorkManager then runs nothing.
     */
    private fun defaultProcess() {
        app.applicationInfo.processName = app.packageName
    }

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
        idle(50)
        val view = screen.findViewById<AutoCompleteTextView>(spinner)
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(view) as ListPopupWindow
        popup.performItemClick((0 until view.adapter.count).first { view.adapter.getItem(it) == item })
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

    /** Writes a small picture or a (fake) video into the device's public folder, where the picker looks. */
    private fun mediaFile(folder: String, name: String): String {
        val file = File(Environment.getExternalStoragePublicDirectory(folder), name).apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return file.absolutePath
    }

    /** Taps button, chooses paths in the picker it opens (their thumbnails drawn), applies, and hands the result back. */
    private fun pickMedia(screen: Activity, button: Int, vararg paths: String) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<View>(button).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PickerActivity::class.java, request.intent).setup().get()
        val root = picker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        val grid = root.getChildAt(0) as RecyclerView
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) as android.view.ViewGroup }
        // Each thumbnail was handed to the app's engine (Fresco's decoding itself needs its native part).
        assertTrue(cells.all { (it.getChildAt(0) as ImageView).tag == android.net.Uri.fromFile(File(it.contentDescription.toString())) })
        paths.forEach { path -> cells.first { it.contentDescription == path }.performClick() }
        root.getChildAt(1).performClick()
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    /** Taps the first row of a tab's list and follows to the screen it opens. */
    private fun openFirstRow(main: Activity, pagerId: Int, page: Int): Activity {
        val list = main.findViewById<ViewPager>(pagerId).getChildAt(page) as RecyclerView
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        return follow(main)
    }

    @Test
    fun imagePostUploadsItsImagesAndOpensWithDots() {
        defaultProcess()
        signUp("u1", "Asha")
        val paths = listOf(mediaFile(Environment.DIRECTORY_PICTURES, "a.jpg"), mediaFile(Environment.DIRECTORY_PICTURES, "b.jpg"))
        val screen = newPost()
        pickMedia(screen, R.id.floating_action_select_photo, *paths.toTypedArray())
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.feed_image_recycler_view).adapter!!.itemCount)
        assertEquals(2, screen.findViewById<android.view.ViewGroup>(R.id.dots_layout).childCount)
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.POST)
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.PUBLIC)
        save(screen)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(message().startsWith("Successfully create post and photos are uploaded"))

        waitUntil(15000) { stored().first().feed.feedImages.count { it.imageUrl.isNotEmpty() } == 2 }
        val feed = stored().first().feed
        assertTrue(feed.feedImages.all { File(it.localPath).exists() })

        val post = openFirstRow(launchApp(), R.id.post_tab_pager, 0)
        assertEquals(FeedActivity::class.java, post.javaClass)
        waitUntil { "Asha" in texts(post) }
        assertEquals(2, post.findViewById<RecyclerView>(R.id.feed_image_recycler_view).adapter!!.itemCount)
        assertEquals(2, post.findViewById<android.view.ViewGroup>(R.id.dots_layout).childCount)
        // While a post's images upload again its fIs is an empty list, and the post still reads.
        await { FeedRepo.getInstance().updateFeedImageList(FeedRepo.feedPath(), feed.feedId) }
        assertEquals(0, await { FeedRepo.getInstance().getFeedFromFirestore(FeedRepo.feedPath(), feed.feedId, false) }!!.feedImages.size)
    }
}
