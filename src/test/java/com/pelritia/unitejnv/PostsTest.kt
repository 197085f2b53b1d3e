/*
 * Drives the app's post features end to end under Robolectric on a tall 360×2400dp screen,
 * checking both what the screens show and what was stored through FeedRepo, NotificationRepo and
 * UserRepo. Each test first writes its starting state with signUp and post, then taps through
 * MainActivity and the screens it opens, and finally reads the stored documents back. newPost,
 * choose, save and confirm fill in and submit the new-post form, and pickMedia runs the gallery
 * picker and returns its result by hand. rows, option and moderate drive a row's menu and its
 * confirmation dialogs. The dialog helpers read ShadowDialog's latest dialog, so each check must
 * follow the action that opened it, and the acting user changes through another signUp or by
 * setting ContextStore.userId around a single repo call.
 */
package com.pelritia.unitejnv

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.activities.FeedActivity
import com.pelritia.unitejnv.activities.FeedVideoActivity
import com.pelritia.unitejnv.activities.FeedsReportActivity
import com.pelritia.unitejnv.activities.NewPostActivity
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.activities.UserFeedsActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseStorageHelper
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.enums.FeedType
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.fragments.SettingsFragment
import com.pelritia.unitejnv.helpers.VideoPlayerHelper
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.NotificationRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.view_holders.FeedImageViewHolder
import com.pelritia.unitejnv.view_holders.FeedTextViewHolder
import com.pelritia.unitejnv.view_holders.FeedVideoViewHolder
import com.pririria.mark42.videocompressor.CompressionListener
import com.pririria.mark42.videocompressor.Compressor
import com.zhihu.matisse.PickerActivity
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Posts written, opened, liked, commented, reported, deleted and moderated from MainActivity. */
@Config(qualifiers = "w360dp-h2400dp")
class PostsTest : AppTest() {

    /**
     * Signs uid in, runs App.postLogin, then stores a profile whose status list starts with USER
     * followed by any extra statuses. The state and JNV set here come back as feedState and
     * feedJNV on posts written through the form, as the first test checks.
     */
    private fun signUp(uid: String, name: String, vararg status: UserStatus, image: Boolean = true) {
        signIn(uid)
        App.postLogin()
        await {
            // takeIf leaves profileImage null when image is false, so that user has no author
            // picture.
            UserRepo.getInstance().pushUserDetails(User(uid, name, state = "Kerala", jnv = "JNV Kottayam", passingYear = "2015",
                profileImage = FeedImage(imageUrl = "https://example.com/$uid.png").takeIf { image }, userStatus = mutableListOf(UserStatus.USER, *status)))
        }
    }

    /** The stored posts, newest first. */
    private fun stored(): List<FeedData> = await {
        // Ordering by timestamp descending makes first() the newest post, and the !! fails the
        // test at once if the query returns null.
        FeedRepo.getInstance().queryFeeds(FirebaseFirestore.getInstance().collection("feeds").orderBy("timestamp", Query.Direction.DESCENDING))!!
    }

    /**
     * Launches the main screen, taps its new-post menu item, and builds the activity from the
     * intent that tap started; the main screen itself is not kept.
     */
    private fun newPost(): NewPostActivity {
        val main = launchApp()
        shadowOf(main).clickMenuItem(R.id.main_menu_new_post)
        return start(shadowOf(app).nextStartedActivity) as NewPostActivity
    }

    /** Opens the drop-down under frame and chooses item, as a tap on it would. */
    private fun choose(screen: Activity, frame: Int, spinner: Int, item: Any) {
        // Tapping the frame first is what opens the drop-down, and idle(50) lets it show before
        // its popup is read.
        screen.findViewById<View>(frame).performClick()
        idle(50)
        val view = screen.findViewById<AutoCompleteTextView>(spinner)
        // The popup is a private field of AutoCompleteTextView, so it is read by reflection;
        // clicking an item through it runs the same item-click path as a real tap.
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(view) as ListPopupWindow
        // The row is found by equality with item, so item must be the adapter's own value (an enum
        // here); if it is not offered, first() throws and the test fails.
        popup.performItemClick((0 until view.adapter.count).first { view.adapter.getItem(it) == item })
        idle()
    }

    /**
     * Returns every adapter entry in display order, so a test can check which categories a user is
     * offered.
     */
    private fun options(screen: Activity, spinner: Int) =
        screen.findViewById<AutoCompleteTextView>(spinner).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    /**
     * Runs the toolbar's save action as if it were chosen from the menu, then idles so that any
     * validation dialog has opened.
     */
    private fun save(screen: Activity) {
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.app_menu_save, 0)
        idle()
    }

    /**
     * Throws if no dialog has opened yet or if the latest dialog has no messageHeader view.
     */
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageHeader).text.toString()

    /**
     * Presses the positive button of the latest dialog, then idles so its result runs.
     */
    private fun confirm() {
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirmationPositiveButton).performClick()
        idle()
    }

    /**
     * Seeds an older STATE post, publishes a new one through the form, checks every stored field,
     * and checks that the new post is listed above the older one.
     */
    @Test
    fun textPostIsStoredAndAppearsFirstInItsTab() {
        signUp("u1", "Asha")
        await { FeedRepo.getInstance().pushFeedToFirestore(FeedRepo.feedPath(), FeedData(feed = Feed(userId = "u1", text = "older", type = Type.STATE, feedState = "Kerala"))) }
        val screen = newPost()
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.POST)
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.STATE)
        screen.findViewById<EditText>(R.id.feed_edit_text).setText("hello Kerala")
        save(screen)
        // Saving runs asynchronously, so the test waits for the result dialog before reading its
        // header.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Successful..!", message())
        confirm()
        // Confirming the success dialog closes the new-post screen.
        assertTrue(screen.isFinishing)

        val feed = stored().first().feed
        assertEquals(listOf("hello Kerala", "u1", Category.POST, Type.STATE, "Kerala", "JNV Kottayam"),
            listOf(feed.text, feed.userId, feed.category, feed.type, feed.feedState, feed.feedJNV))
        assertNotNull(feed.timestamp)

        // A fresh main screen is launched so that its list loads both stored posts.
        val pager = launchApp().findViewById<ViewPager>(R.id.post_tab_pager)
        waitUntil { texts(pager).contains("older") }
        val shown = texts(pager)
        // The new post must come before "older"; if it were missing, indexOf would give -1, which
        // falls outside the range, so that also fails.
        assertTrue(shown.indexOf("hello Kerala") in 0 until shown.indexOf("older"))
    }

    /**
     * Checks the order of the form's rules: category first, then the HELP rules dialog, the HELP
     * ban, type and blank text, with nothing stored. An admin is then offered ANNOUNCEMENT between
     * POST and HELP and can publish one.
     */
    @Test
    fun postChecksCategoriesAndHelpRules() {
        signUp("u1", "Asha", UserStatus.DISABLE_HELP_FEED)
        var screen = newPost()
        assertEquals(listOf(Category.POST, Category.HELP), options(screen, R.id.feed_category_spinner))
        save(screen)
        assertEquals("Please choose a category", message())
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.HELP)
        // Choosing HELP opens the rules dialog straight away, before any save.
        assertEquals("HELP category rules", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.header_text).text.toString())
        save(screen)
        // The ban is checked only on save, once HELP is the chosen category.
        assertTrue(message().startsWith("Your access to post in HELP section is disable"))
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.POST)
        save(screen)
        assertEquals("Please choose a type", message())
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.JNV)
        save(screen)
        // With category and type both set, blank text is the last rule reached, and no post has
        // been stored.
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
        // Every file gets the same 40×30 JPEG bytes whatever its extension; the video test gives
        // its .mp4 paths durations, tracks and frames through Robolectric shadows.
        val file = File(Environment.getExternalStoragePublicDirectory(folder), name).apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return file.absolutePath
    }

    /** Taps button, chooses paths in the picker it opens (their thumbnails drawn), applies, and hands the result back. */
    private fun pickMedia(screen: Activity, button: Int, vararg paths: String) {
        // Both storage permissions are granted before the tap, because the picker reads the public
        // folders.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<View>(button).performClick()
        // The picker is built from the exact intent the screen started for a result, so it runs
        // with the options the screen asked for.
        val request = shadowOf(screen).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PickerActivity::class.java, request.intent).setup().get()
        // The picker's views are read by position: the first child is the grid of cells and the
        // second is the apply control. A layout change would break these casts.
        val root = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val grid = root.getChildAt(0) as RecyclerView
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
        // Each thumbnail was handed to the app's engine (Fresco's decoding itself needs its native part).
        assertTrue(cells.all { (it.getChildAt(0) as ImageView).tag == Uri.fromFile(File(it.contentDescription.toString())) })
        // Each cell's content description holds its file path, so paths are matched to cells by it
        // and tapped in the order given.
        paths.forEach { path -> cells.first { it.contentDescription == path }.performClick() }
        root.getChildAt(1).performClick()
        // The picker's code and data are handed back to the screen with the original request
        // intent, as a real result would arrive.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    /** Taps the first row of a tab's list and follows to the screen it opens. */
    private fun openFirstRow(main: Activity, pagerId: Int, page: Int): Activity {
        // The page is taken by child index of the ViewPager, which assumes the page at that index
        // is a RecyclerView.
        val list = main.findViewById<ViewPager>(pagerId).getChildAt(page) as RecyclerView
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // Returns the screen the tap started, as found by follow.
        return follow(main)
    }

    /**
     * Picks two images and checks the form's preview and its one dot per image, then publishes the
     * post. It waits for both uploads, checks the local copies, and opens the post to see the same
     * preview.
     */
    @Test
    fun imagePostUploadsItsImagesAndOpensWithDots() {
        signUp("u1", "Asha")
        val paths = listOf(mediaFile(Environment.DIRECTORY_PICTURES, "a.jpg"), mediaFile(Environment.DIRECTORY_PICTURES, "b.jpg"))
        val screen = newPost()
        pickMedia(screen, R.id.floating_action_select_photo, *paths.toTypedArray())
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.feed_image_recycler_view).adapter!!.itemCount)
        assertEquals(2, screen.findViewById<ViewGroup>(R.id.dots_layout).childCount)
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.POST)
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.PUBLIC)
        save(screen)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(message().startsWith("Successfully create post and photos are uploaded"))

        // Uploading goes on after the success dialog, so the wait, up to 15 s, is for both stored
        // images to have a non-empty URL.
        waitUntil(15000) { stored().first().feed.feedImages.count { it.imageUrl.isNotEmpty() } == 2 }
        val feed = stored().first().feed
        assertTrue(feed.feedImages.all { File(it.localPath).exists() })

        val post = openFirstRow(launchApp(), R.id.post_tab_pager, 0)
        assertEquals(FeedActivity::class.java, post.javaClass)
        waitUntil { "Asha" in texts(post) }
        assertEquals(2, post.findViewById<RecyclerView>(R.id.feed_image_recycler_view).adapter!!.itemCount)
        assertEquals(2, post.findViewById<ViewGroup>(R.id.dots_layout).childCount)
        // While a post's images upload again its fIs is an empty list, and the post still reads.
        await { FeedRepo.getInstance().updateFeedImageList(FeedRepo.feedPath(), feed.feedId) }
        assertEquals(0, await { FeedRepo.getInstance().getFeedFromFirestore(FeedRepo.feedPath(), feed.feedId, false) }!!.feedImages.size)
    }

    /**
     * Stores a post directly as uid with a fixed state and JNV; feedType is IMAGE when images are
     * given and TEXT otherwise. Returns the new id, and the !! fails the test if there is none.
     */
    private fun post(uid: String, text: String, category: Category = Category.POST, images: List<FeedImage> = emptyList()) = await {
        FeedRepo.getInstance().pushFeedToFirestore(FeedRepo.feedPath(), FeedData(feed = Feed(userId = uid, text = text, category = category,
            feedState = "Kerala", feedJNV = "JNV Kottayam", feedImages = images.toMutableList(), feedType = if (images.isEmpty()) FeedType.TEXT else FeedType.IMAGE)))!!
    }

    /**
     * A null result means the post no longer exists, which the delete checks rely on.
     */
    private fun feed(id: String) = await { FeedRepo.getInstance().getFeedFromFirestore(FeedRepo.feedPath(), id, false) }

    /**
     * Tests look up ids of the form "<feedId>+like" and "<feedId>+comment" under the post author's
     * path.
     */
    private fun notification(uid: String, id: String) = await { NotificationRepo.getInstance().getNotification(NotificationRepo.userNotificationPath(uid), id) }?.notification

    /** Chooses item index of the latest list dialog. */
    private fun option(index: Int) {
        // Assumes the latest dialog is a list AlertDialog; the click passes no view and a row id
        // of 0.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, index, 0)
        idle()
    }

    /** Opens row's menu, chooses index, agrees, and waits for the result message. */
    private fun moderate(row: View, index: Int): String {
        // The action button opens the list dialog, the chosen option asks for confirmation, and
        // the result comes asynchronously. The null-safe lookup keeps polling while the latest
        // dialog has no messageHeader.
        row.findViewById<View>(R.id.feed_action_button).performClick()
        option(index)
        confirm()
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageHeader)?.text?.startsWith("Success") == true }
        return message()
    }

    /**
     * Waits until exactly count rows are laid out, so a list with more or fewer rows times out,
     * then returns them top to bottom.
     */
    private fun rows(list: RecyclerView, count: Int): List<View> {
        waitUntil { list.childCount == count }
        return (0 until count).map { list.getChildAt(it) }
    }

    /**
     * A 601 s video is refused as longer than 10 minutes, and one the player cannot open is
     * refused as unplayable. A 60 s video with one AVC track is compressed, posted, uploaded with
     * a thumbnail, and plays in FeedVideoActivity until stopped.
     */
    @Test
    fun videoPostCompressesUploadsAndPlays() {
        signUp("u1", "Asha")
        val long = mediaFile(Environment.DIRECTORY_MOVIES, "long.mp4")
        val video = mediaFile(Environment.DIRECTORY_MOVIES, "short.mp4")
        // 601_000 ms is 10 min 1 s, just over 600_000 ms; 60_000 ms is well within that limit.
        for ((path, millis) in listOf(long to 601_000, video to 60_000)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(millis, 0))
        }
        // KEY_DURATION is in microseconds, so 60_000_000 is the same 60 s as the player's 60_000
        // ms.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48).apply { setLong(MediaFormat.KEY_DURATION, 60_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), format, ByteArray(400) { it.toByte() })
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        // The frame is registered at 30_000_000 µs, which is 30 s and half of the 60 s length, so
        // a frame request at that time finds a bitmap.
        ShadowMediaMetadataRetriever.addFrame(video, 30_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))

        val screen = newPost()
        pickMedia(screen, R.id.floating_action_select_video, long)
        assertTrue(message().startsWith("Video duration is more then 10 minute"))
        val broken = mediaFile(Environment.DIRECTORY_MOVIES, "broken.mp4")
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), IOException("unreadable"))
        pickMedia(screen, R.id.floating_action_select_video, broken)
        assertEquals("This video cannot be played", message())
        pickMedia(screen, R.id.floating_action_select_video, video)
        // A dialog stays up while the video is prepared, so the test waits up to 15 s for it to
        // close.
        waitUntil(15000) { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.feed_video_layout).visibility)
        choose(screen, R.id.feed_category, R.id.feed_category_spinner, Category.POST)
        choose(screen, R.id.feed_type, R.id.feed_type_spinner, Type.PUBLIC)
        save(screen)
        // The latest dialog may have no messageHeader while the upload runs, so the test waits for
        // one that does.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageHeader) != null }
        assertTrue(message().startsWith("Successfully create post and video is uploaded"))

        waitUntil(15000) { stored().first().feed.videoUrl?.videoUrl?.isNotEmpty() == true }
        val uploaded = stored().first().feed.videoUrl!!
        assertTrue(File(uploaded.localPath).length() > 0 && uploaded.thumbnailImage!!.imageUrl.isNotEmpty())

        val main = launchApp()
        val list = main.findViewById<ViewPager>(R.id.post_tab_pager).getChildAt(0) as RecyclerView
        // Tapping the video row starts FeedVideoActivity, which is built by hand with setup so
        // that it can be paused and stopped.
        rows(list, 1)[0].performClick()
        idle()
        val player = Robolectric.buildActivity(FeedVideoActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitUntil { "Asha" in texts(player.get()) }
        assertNotNull(player.get().findViewById<PlayerView>(R.id.video_view).player)
        player.pause().stop()
        // After pause and stop, the shared VideoPlayerHelper no longer holds a player.
        assertTrue(VideoPlayerHelper.getInstance().isPlayerNull())

        // A file without a video track ends in onFailure alone, and leaves no output.
        val ends = mutableListOf<String>()
        val out = File(app.cacheDir, "out.mp4")
        // long.mp4 has player metadata but no extractor track; the listener records each ending so
        // the test can check that only one arrives.
        Compressor(screen).compress(long, out.path, object : CompressionListener {
            override fun onProgress(percent: Float) {}
            override fun onSuccess() { ends += "success" }
            override fun onFailure() { ends += "failure" }
            override fun onCancelled() { ends += "cancelled" }
        })
        waitUntil { ends.isNotEmpty() }
        // Idling after the first ending gives any later callback time to arrive before the list is
        // checked.
        idle()
        assertEquals(listOf("failure"), ends)
        assertFalse(out.exists())
    }

    /**
     * A second user, without a picture, likes and then unlikes the author's post, and each change
     * shows in the post and in its like notification. That user then comments, is refused an empty
     * comment, and deletes the comment with a long press.
     */
    @Test
    fun likeUnlikeCommentAndDeleteTheComment() {
        signUp("u1", "Asha")
        val id = post("u1", "my post")
        signUp("u2", "Bala", image = false)
        val main = launchApp()
        val row = rows(main.findViewById<ViewPager>(R.id.post_tab_pager).getChildAt(0) as RecyclerView, 1)[0]
        row.findViewById<View>(R.id.feed_like_button).performClick()
        // The like is written to both the post and the author's "<id>+like" notification; the wait
        // follows the notification and then checks the post.
        waitUntil { notification("u1", "$id+like")?.likes == listOf("u2") }
        assertEquals(listOf("u2"), feed(id)!!.likes)
        assertEquals("1", row.findViewById<TextView>(R.id.feed_like_count).text.toString())
        row.findViewById<View>(R.id.feed_like_button).performClick()
        waitUntil { notification("u1", "$id+like")?.likes?.isEmpty() == true }
        assertEquals(emptyList<String>(), feed(id)!!.likes)

        // Tapping the row itself, not a button on it, opens FeedActivity.
        row.performClick()
        val screen = follow(main)
        assertEquals(FeedActivity::class.java, screen.javaClass)
        screen.findViewById<View>(R.id.comments_post_button).performClick()
        assertEquals("Please enter a comment", message())
        screen.findViewById<EditText>(R.id.comments_field).setText("Nice one")
        screen.findViewById<View>(R.id.comments_post_button).performClick()
        waitUntil { notification("u1", "$id+comment")?.comments?.map { it.text } == listOf("Nice one") }
        assertEquals(listOf("Nice one"), feed(id)!!.comments.map { it.text })
        val comments = screen.findViewById<RecyclerView>(R.id.comments_list)
        waitUntil { "Nice one" in texts(comments) && "1" == screen.findViewById<TextView>(R.id.feed_comment_count).text.toString() }

        // A long press on the comment card opens its option list, and option 0 is delete, which
        // asks for confirmation.
        comments.getChildAt(0).findViewById<View>(R.id.card_view).performLongClick()
        option(0)
        confirm()
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageHeader)?.text == "Successfully Deleted" }
        assertEquals(0, feed(id)!!.comments.size)
    }

    /**
     * Three HELP posts are reported, and an admin then works through the report list: revert
     * clears the report, delete removes the post, and the third option also adds DISABLE_HELP_FEED
     * to the author.
     */
    @Test
    fun helpPostIsReportedThenRevertedDeletedAndItsAuthorBanned() {
        signUp("u1", "Asha")
        val ids = listOf("first", "second", "third").map { post("u1", it, Category.HELP) }
        signUp("u3", "Chitra")
        var main = launchApp()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_help
        idle()
        val helpList = main.findViewById<ViewPager>(R.id.tab_pager).getChildAt(0) as RecyclerView
        // The help list shows the newest post first, so its top row is "third", ids[2], and that
        // is the one reported.
        assertEquals("Successfully Reported", moderate(rows(helpList, 3)[0], 0))
        waitUntil { feed(ids[2])!!.feedReportType == FeedReportType.HELP }
        // The other two are reported directly through the repo so that the report list holds all
        // three.
        ids.take(2).forEach { await { FeedRepo.getInstance().updateFeedReport(FeedRepo.feedPath(), it, FeedReportType.HELP) } }

        signUp("u2", "Bala", UserStatus.ADMIN)
        main = launchApp()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        idle()
        // The settings fragment is found in main_container after the navigation choice, so the
        // cast to MainActivity is needed to reach its fragment manager.
        val settings = (main as MainActivity).supportFragmentManager.findFragmentById(R.id.main_container) as SettingsFragment
        settings.findPreference<Preference>("help_feed_reports")!!.performClick()
        val reports = follow(main)
        assertEquals(FeedsReportActivity::class.java, reports.javaClass)
        val list = reports.findViewById<ViewPager>(R.id.tab_pager).getChildAt(0) as RecyclerView
        // The report list also shows the newest post first, so rows come as third, second, first
        // and line up with ids[2], ids[1], ids[0].
        val (third, second, first) = rows(list, 3)
        assertEquals("Successfully revert", moderate(third, 0))
        assertEquals(null, feed(ids[2])!!.feedReportType)
        assertEquals("Successfully deleted", moderate(second, 1))
        assertEquals(null, feed(ids[1]))
        assertEquals("Successfully deleted and disable the user permission", moderate(first, 2))
        assertEquals(null, feed(ids[0]))
        assertTrue(UserStatus.DISABLE_HELP_FEED in await { UserRepo.getInstance().getUser("u1") }!!.userStatus)
    }

    /**
     * Only the user's own posts appear under my posts. Deleting one removes the post, its like
     * notification and its uploaded image.
     */
    @Test
    fun myPostsListOnlyMineAndDeleteOneWithItsImagesAndNotifications() {
        signUp("u2", "Bala")
        post("u2", "not mine")
        signUp("u1", "Asha")
        val image = FeedImage(localUrl = mediaFile(Environment.DIRECTORY_PICTURES, "c.jpg")).apply { pushToLocalStorage(app) }
        assertTrue(await { FirebaseStorageHelper.post(image.localPath, "/images/${image.uid}") }.isSuccess)
        post("u1", "kept")
        val id = post("u1", "to delete", images = listOf(image))
        // The like is recorded as another user by setting ContextStore.userId for this one call,
        // and the id is set back so later screens act as the post's author.
        ContextStore.userId = "u2"
        await { NotificationRepo.getInstance().updateLikeNotification(NotificationRepo.userNotificationPath("u1"), id, "IMAGE", false) }
        ContextStore.userId = "u1"

        val main = launchApp()
        shadowOf(main).clickMenuItem(R.id.main_menu_profile)
        val profile = start(shadowOf(app).nextStartedActivity)
        assertEquals(ProfileActivity::class.java, profile.javaClass)
        profile.findViewById<View>(R.id.profileImageView).performClick()
        // The profile picture dialog's list holds a single entry for this user.
        assertEquals(1, ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        ShadowDialog.getLatestDialog().dismiss()

        profile.findViewById<View>(R.id.my_post_card_view).performClick()
        val mine = follow(profile)
        assertEquals(UserFeedsActivity::class.java, mine.javaClass)
        val list = mine.findViewById<RecyclerView>(R.id.recycler_view)
        // Two rows are expected, "kept" and "to delete", with the newer "to delete" on top, so
        // rows[0] is the post deleted below.
        val rows = rows(list, 2)
        assertTrue("not mine" !in texts(list) && "kept" in texts(list))
        assertEquals("Successfully deleted", moderate(rows[0], 0))
        assertEquals(null, feed(id))
        assertEquals(null, notification("u1", "$id+like"))
        // A second delete of the image fails because deleting the post already removed it from
        // storage.
        assertFalse(await { FirebaseStorageHelper.delete("images/${image.uid}") }.isSuccess)
    }

    /**
     * Checks that a quarter-done author picture download draws a 90° progress arc.
     */
    @Test
    fun aLoadingAuthorPictureShowsItsProgress() {
        signUp("u1", "Asha")
        post("u1", "hello")
        val row = rows(launchApp().findViewById<ViewPager>(R.id.post_tab_pager).getChildAt(0) as RecyclerView, 1)[0]
        // Waiting for the author name makes sure the row has been bound before its picture is
        // read.
        waitUntil { "Asha" in texts(row) }
        // Fresco reports a quarter of the download as the level 2500 of the progress ring.
        val hierarchy = row.findViewById<SimpleDraweeView>(R.id.feed_user_logo).hierarchy
        hierarchy.setProgress(0.25f, true)
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        // The row is not attached to a window here, so the picture's layers are drawn directly.
        hierarchy.topLevelDrawable.current.draw(canvas)
        // A level of 2500 out of 10000 is a quarter turn: 0.25 × 360 gives a sweep of 90.
        assertEquals(90f, shadowOf(canvas).getDrawnArc(0).sweepAngle)
    }

    /**
     * One image holder is bound three times to check that nothing from the previous post carries
     * over into text, dots or the action button. Then image, text and video rows bound to an
     * author who cannot be found must drop the name they showed.
     */
    @Test
    fun recycledRowShowsTheNewPostsValues() {
        signUp("u1", "Asha", image = false)
        val main = launchApp()
        val row = main.layoutInflater.inflate(R.layout.feed_image_list_item, main.findViewById(android.R.id.content), false)
        val holder = FeedImageViewHolder(row)
        holder.bind(Feed(userId = "u1", category = Category.HELP, feedImages = MutableList(3) { FeedImage() }), false, false)
        // The first post has no text, so its description is hidden.
        assertEquals(View.GONE, row.findViewById<View>(R.id.feed_description).visibility)
        holder.bind(Feed(userId = "u1", text = "second", feedImages = MutableList(2) { FeedImage() }), false, false)
        // Two images give two dots, even though the previous binding had three.
        assertEquals(2, row.findViewById<ViewGroup>(R.id.dots_layout).childCount)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.feed_description).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.feed_action_button).visibility)
        holder.bind(Feed(userId = "u1", text = "third", feedImages = mutableListOf(FeedImage())), false, false)
        // With a single image, the dots row is hidden entirely.
        assertEquals(View.GONE, row.findViewById<View>(R.id.dots_layout).visibility)

        // Bound again to a post whose author is not found, no kind of row keeps the last author.
        val parent = main.findViewById<ViewGroup>(android.R.id.content)
        val text = FeedTextViewHolder(main.layoutInflater.inflate(R.layout.feed_text_list_item, parent, false))
        val video = FeedVideoViewHolder(main.layoutInflater.inflate(R.layout.feed_video_list_item, parent, false))
        text.bind(Feed(userId = "u1", category = Category.HELP), false, false)
        video.bind(Feed(userId = "u1"), false, false)
        // Author names load asynchronously, so the test waits until all three rows show the name.
        waitUntil { listOf(row, text.view, video.view).all { "Asha" in texts(it) } }
        holder.bind(Feed(userId = "gone", feedImages = mutableListOf(FeedImage())), false, false)
        text.bind(Feed(userId = "gone"), false, false)
        video.bind(Feed(userId = "gone"), false, false)
        // Idling lets any pending author lookups finish before the test checks that no row still
        // shows the old name.
        idle()
        assertTrue(listOf(row, text.view, video.view).none { "Asha" in texts(it) })
        assertEquals(View.GONE, text.view.findViewById<View>(R.id.feed_action_button).visibility)
    }
}
