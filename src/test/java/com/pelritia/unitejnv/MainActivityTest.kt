/*
 * Drives MainActivity and the screens it opens under Robolectric, with all data written before the
 * app starts. The helpers sign a user up (sign in, postLogin, then write the user), post as
 * whoever is current in ContextStore, and read the texts of each tab page once its list fills.
 * Tests check that each feed tab filters by category and by public, state or JNV scope, and that
 * tab lists do not pile up lifecycle observers. They also check that like and comment
 * notifications show and open their post, that settings and menu entries start the expected
 * screens, and that push-style extras route to the chat or the post.
 */
package com.pelritia.unitejnv

import android.app.Activity
import android.view.View
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelritia.unitejnv.activities.ChatActivity
import com.pelritia.unitejnv.activities.ChatRoomsActivity
import com.pelritia.unitejnv.activities.FeedActivity
import com.pelritia.unitejnv.activities.FeedVideoActivity
import com.pelritia.unitejnv.activities.NewPostActivity
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.activities.SearchUserActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.ContentIdType
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.fragments.SettingsFragment
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.Notification
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.NotificationRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.view_holders.NotificationViewHolder
import com.pelritia.unitejnv.view_models.NotificationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    /** Signs uid up as the app does (users/<uid>), in Kerala / JNV Kottayam unless told otherwise. */
    private fun signUp(uid: String, name: String, state: String = "Kerala", jnv: String = "JNV Kottayam", image: Boolean = true) {
        // Signing in and running postLogin come before the write; with image false, takeIf leaves
        // profileImage null, so the user has no picture.
        signIn(uid)
        App.postLogin()
        await {
            UserRepo.getInstance().pushUserDetails(
                User(uid, name, state = state, jnv = jnv, passingYear = "2015", profileImage = FeedImage(imageUrl = "https://example.com/$uid.png").takeIf { image })
            )
        }
    }

    /**
     * The author is ContextStore.userId, so posts belong to whoever signed up last; the result is
     * the new feed id or null, which callers unwrap with !!.
     */
    private fun post(text: String, category: Category, type: Type, state: String = "Kerala", jnv: String = "JNV Kottayam") =
        await {
            FeedRepo.getInstance().pushFeedToFirestore(FeedRepo.feedPath(),
                FeedData(feed = Feed(userId = ContextStore.userId, text = text, category = category, type = type, feedState = state, feedJNV = jnv)))
        }

    /** The texts of each page of the tab pager, once the page's list is filled. */
    private fun pages(screen: Activity, pagerId: Int, expected: Int): List<List<String>> {
        val pager = screen.findViewById<ViewPager>(pagerId)
        // Every pager child is cast to RecyclerView; the wait ends when exactly expected pages
        // hold at least one row, so tabs with nothing in scope must stay empty and not be counted.
        // For the post tab the expected value is 3.
        waitUntil { (0 until pager.childCount).count { (pager.getChildAt(it) as RecyclerView).childCount > 0 } == expected }
        return (0 until pager.childCount).map { texts(pager.getChildAt(it)) }
    }

    private fun select(screen: Activity, item: Int) {
        // Setting the selected id acts as a tap on the item; idle lets the resulting fragment
        // change finish before the test reads views.
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        idle()
    }

    @Test
    fun postTabsShowOnlyTheirScope() {
        signUp("u1", "Asha")
        // The signed-up user is in Kerala and JNV Kottayam: the public post shows even though it
        // was written from Karnataka, the Karnataka state post must not, and the help post is kept
        // out of the post tabs by its category.
        post("public post", Category.POST, Type.PUBLIC, "Karnataka", "JNV Mysuru")
        post("kerala post", Category.POST, Type.STATE)
        post("karnataka post", Category.POST, Type.STATE, "Karnataka", "JNV Mysuru")
        post("kottayam post", Category.POST, Type.JNV)
        post("kerala help", Category.HELP, Type.STATE)
        val screen = launchApp()
        assertEquals(MainActivity::class.java, screen.javaClass)

        val pages = pages(screen, R.id.post_tab_pager, 3).flatten()
        assertTrue(pages.containsAll(listOf("public post", "kerala post", "kottayam post")))
        assertTrue("karnataka post" !in pages && "kerala help" !in pages)
        // Only the first page holds the public post among texts ending in post, so it is the
        // public tab and mixes in no state or JNV posts.
        assertEquals(listOf("public post"), texts(screen.findViewById<ViewPager>(R.id.post_tab_pager).getChildAt(0)).filter { it.endsWith("post") })
    }

    @Test
    fun announcementAndHelpTabsShowTheirCategory() {
        signUp("u1", "Asha")
        // Announcements fill two pages, public and state, and leave the JNV page empty; help fills
        // only the JNV page, because the state help post is from Karnataka.
        post("public news", Category.ANNOUNCEMENT, Type.PUBLIC)
        post("state news", Category.ANNOUNCEMENT, Type.STATE)
        post("jnv help", Category.HELP, Type.JNV)
        post("karnataka help", Category.HELP, Type.STATE, "Karnataka", "JNV Mysuru")
        val screen = launchApp()

        select(screen, R.id.navigation_announcements)
        val news = pages(screen, R.id.tab_pager, 2).flatten()
        assertTrue(news.containsAll(listOf("public news", "state news")) && "jnv help" !in news)

        select(screen, R.id.navigation_help)
        val help = pages(screen, R.id.tab_pager, 1).flatten()
        assertTrue("jnv help" in help && "karnataka help" !in help && "state news" !in help)

        // The tabs' lists are watched only while their views live, not for as long as the screen.
        val watchers = ((screen as MainActivity).lifecycle as LifecycleRegistry).observerCount
        select(screen, R.id.navigation_announcements)
        pages(screen, R.id.tab_pager, 2)
        select(screen, R.id.navigation_help)
        pages(screen, R.id.tab_pager, 1)
        assertEquals(watchers, (screen.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun notificationsListShowsLikesAndComments() {
        // The liker signs up first, without a picture, and the post's author signs up second, so
        // the author is current while posting.
        signUp("u2", "Bala", image = false)
        signUp("u1", "Asha")
        val feedId = post("my post", Category.POST, Type.PUBLIC)!!
        // Switching the current id makes the like and the comment come from u2 into u1's
        // notification path.
        ContextStore.userId = "u2"
        val path = NotificationRepo.userNotificationPath("u1")
        await { NotificationRepo.getInstance().updateLikeNotification(path, feedId, ContentIdType.TEXT.name, false) }
        NotificationViewModel().updateCommentNotification(path, feedId, ContentIdType.TEXT.name, Comment("u2", "Nice one", 1L))
        // The comment call returns nothing to await, so the test polls for its document, whose id
        // is the feed id followed by +comment.
        waitUntil { await { NotificationRepo.getInstance().getNotification(path, "$feedId+comment") } != null }
        App.postLogin()

        val screen = launchApp()
        select(screen, R.id.navigation_notifications)
        val list = screen.findViewById<RecyclerView>(R.id.notification_recycler_view)
        assertEquals(View.VISIBLE, list.visibility)
        // Two rows carry the liker's name: one for the like and one for the comment.
        waitUntil { texts(list).count { it.contains("Bala") } == 2 }
        assertTrue(texts(list).any { it.contains("like") } && texts(list).any { it.contains("Nice one") })
        // A row bound again to a like whose user is not found keeps nothing of the last one.
        val row = list.getChildViewHolder(list.getChildAt(1)) as NotificationViewHolder
        row.bind(Notification(likes = mutableListOf("gone"), timestamp = 1L))
        // idle lets the rebound row finish its user lookup before its texts are read.
        idle()
        assertTrue(texts(row.view).none { it.contains("Bala") })

        // Tapping the top row opens the post as a FeedActivity with the feed id as its extra.
        list.getChildAt(0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(FeedActivity::class.java.name, opened.component!!.className)
        assertEquals(feedId, opened.getStringExtra("feed_id"))
    }

    @Test
    fun settingsAndEveryEntryOpen() {
        signUp("u1", "Asha")
        val screen = launchApp()
        select(screen, R.id.navigation_settings)
        assertTrue((screen as MainActivity).supportFragmentManager.findFragmentById(R.id.main_container) is SettingsFragment)

        val entries = mapOf(R.id.main_menu_new_post to NewPostActivity::class.java, R.id.main_menu_chats to ChatRoomsActivity::class.java,
            R.id.main_menu_search to SearchUserActivity::class.java, R.id.main_menu_profile to ProfileActivity::class.java)
        for ((item, target) in entries) {
            // nextStartedActivity takes each started intent off the queue, so every round reads
            // the one its own click started.
            shadowOf(screen).clickMenuItem(item)
            val started = shadowOf(app).nextStartedActivity
            assertEquals(target.name, started.component!!.className)
            // Only the profile entry must carry isCurrentUser as true; the false default makes a
            // missing extra fail.
            if (target == ProfileActivity::class.java) assertTrue(started.getBooleanExtra("isCurrentUser", false))
        }
    }

    @Test
    fun pushRoutesOpenTheChatOrThePost() {
        signUp("u2", "Bala")
        signUp("u1", "Asha")
        val feedId = post("a post", Category.POST, Type.PUBLIC)!!
        // Each route pairs launch extras with the screen expected on top and one extra that this
        // screen's intent must still hold; feed_type VIDEO and TEXT lead to different activities.
        val routes = listOf(
            Triple(mapOf("route" to "chat", "userId" to "u2", "chatRoomId" to "room-1"), ChatActivity::class.java, "chatRoomId" to "room-1"),
            Triple(mapOf("route" to "feed", "feed_id" to feedId, "feed_type" to "VIDEO"), FeedVideoActivity::class.java, "feed_id" to feedId),
            Triple(mapOf("route" to "feed", "feed_id" to feedId, "feed_type" to "TEXT"), FeedActivity::class.java, "feed_type" to "TEXT"))
        for ((extras, target, extra) in routes) {
            // The block runs on the launch intent and adds the route's extras before the start.
            val screen = launchApp { extras.forEach { (key, value) -> putExtra(key, value) } }
            assertEquals(target, screen.javaClass)
            assertEquals(extra.second, screen.intent.getStringExtra(extra.first))
            // Clearing the started activities keeps the next route from seeing what this one left
            // behind.
            shadowOf(app).clearNextStartedActivities()
        }
    }
}
