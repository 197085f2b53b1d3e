/*
 * Exercises the data layer against stored documents: models written through the repositories read
 * back equal apart from fields set on write, feed pages arrive newest first across a page
 * boundary, name search matches a prefix in name order, and failed writes or uploads report
 * failure. Each test writes its own data first, then reads it back through a repository, view
 * model or helper and compares the result with what was written.
 */
package com.pelritia.unitejnv

import androidx.paging.PagedList
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseStorageHelper
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.enums.UserSearchType
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.models.ChatRoom
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.models.Feed
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.models.UserData
import com.pelritia.unitejnv.models.UserJNVs
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.view_models.FeedViewModel
import com.pelritia.unitejnv.view_models.UserViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Date

/** The app's repositories, view models and data sources over the Firebase replacement. */
class DataTest : AppTest() {

    /**
     * Both repositories come from getInstance and are shared by every test in the class.
     */
    private val feeds = FeedRepo.getInstance()
    private val users = UserRepo.getInstance()

    @Test
    fun modelsComeBackAsTheyWereWritten() {
        ContextStore.userId = "u1"
        val user = User("u1", "Asha", "Female", "Kerala", "JNV Kottayam", "2015", profileImage = FeedImage(uid = "p1", imageUrl = "token"),
            userStatus = mutableListOf(UserStatus.USER, UserStatus.ADMIN), chatRooms = mutableListOf(ChatRoom("room-1", "u2")),
            userJNVs = mutableListOf(UserJNVs("Kerala", "JNV Kottayam", "2008", "2015")))
        await { users.pushCurrentUsers(user) }
        val read = await { users.getUser("u1") }!!
        // The timestamp is filled on write, so it is copied onto the original before comparing;
        // every other field, including the status, chat room and school lists, must come back
        // unchanged.
        assertNotNull(read.timestamp)
        assertEquals(user.copy(timestamp = read.timestamp), read)

        val feed = Feed(userId = "u1", text = "hello", category = Category.HELP, type = Type.STATE, feedState = "Kerala",
            likes = mutableListOf("u2"), comments = mutableListOf(Comment("u2", "hi", 5L)))
        // The push returns the new document id, which the read then uses; the feed was built with
        // no id or timestamp, so both are taken from the read before the equality check.
        val id = await { feeds.pushFeedToFirestore(FeedRepo.feedPath(), FeedData(feed = feed)) }!!
        val back = await { feeds.getFeedFromFirestore(FeedRepo.feedPath(), id, false) }!!
        assertEquals(feed.copy(feedId = id, timestamp = back.timestamp), back)
    }

    @Test
    fun feedPagesComeNewestFirstAcrossPages() {
        signIn("u1")
        App.postLogin()
        // Timestamps of 1 to 7 seconds make the newest-first order post 7 down to post 1.
        for (i in 1..7) {
            await { feeds.pushFeedToFirestore(FeedRepo.feedPath(), FeedData(feed = Feed(userId = "u1", text = "post $i", timestamp = Date(i * 1000L)))) }
        }
        var list: PagedList<FeedData>? = null
        FeedViewModel().fetchFeedsFromFirestore(FeedRepo.feedPath(), Category.POST, Type.PUBLIC, false, false).observeForever { list = it }
        // The first page holds five items; loadAround(4) touches the last loaded one, which pulls
        // in the next page and brings the size to seven.
        waitUntil { list?.size == 5 }
        list!!.loadAround(4)
        waitUntil { list!!.size == 7 }
        assertEquals((7 downTo 1).map { "post $it" }, list!!.map { it.feed.text })
    }

    @Test
    fun nameSearchFindsThePrefixInNameOrder() {
        // Two of the four names share the prefix, and they are written in the reverse of the
        // expected order, so the result must be sorted by name rather than by write order.
        for ((id, name) in listOf("u1" to "Ashok", "u2" to "Bala", "u3" to "Asha", "u4" to "Anu")) {
            await { users.pushUserDetails(User(id, name)) }
        }
        var found: PagedList<UserData>? = null
        UserViewModel().fetchUsersFromFirestore(UserSearchType.TEXT_SEARCH, "As").observeForever { found = it }
        waitUntil { found?.size == 2 }
        assertEquals(listOf("Asha", "Ashok"), found!!.map { it.user.name })
    }

    @Test
    fun updatingAMissingDocumentFails() {
        // No document with this id was written, so the update must fail and carry a message
        // instead of creating the document.
        val result = await { FirestoreHelper.updateField("users", "nobody", "lS", 0L) }
        assertFalse(result.isSuccess)
        assertNotNull(result.message)
    }

    @Test
    fun anUploadThatFailsOverAStoredFileFails() {
        val picture = File(app.cacheDir, "p1.jpg").apply { writeBytes(ByteArray(10)) }
        assertTrue(await { FirebaseStorageHelper.post(picture.path, "/images/p1") }.isSuccess)
        // With the local file deleted, a second upload to a path that already holds an object must
        // still fail.
        picture.delete()
        assertFalse(await { FirebaseStorageHelper.post(picture.path, "/images/p1") }.isSuccess)
    }
}
