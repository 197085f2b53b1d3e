/*
 * The home screen keeps the post tabs and the notification list inside its own layout, and puts
 * every other section into a container as a fragment. onCreate wires the pager, the paged
 * notification feed and the bottom navigation. Each bottom-navigation selection goes through
 * showSection. route runs only on the first creation and passes push-notification extras on to a
 * chat or post screen. The options menu opens the other top-level activities.
 */
package com.pelritia.unitejnv

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.pelritia.unitejnv.activities.ChatActivity
import com.pelritia.unitejnv.activities.ChatRoomsActivity
import com.pelritia.unitejnv.activities.FeedActivity
import com.pelritia.unitejnv.activities.FeedVideoActivity
import com.pelritia.unitejnv.activities.NewPostActivity
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.activities.SearchUserActivity
import com.pelritia.unitejnv.adapters.NotificationAdapter
import com.pelritia.unitejnv.adapters.PostFragmentPagerAdapter
import com.pelritia.unitejnv.enums.FeedType
import com.pelritia.unitejnv.fragments.AnnouncementFragment
import com.pelritia.unitejnv.fragments.HelpFragment
import com.pelritia.unitejnv.fragments.SettingsFragment
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.models.NotificationData
import com.pelritia.unitejnv.repos.NotificationRepo
import com.pelritia.unitejnv.utils.ColorStore
import com.pelritia.unitejnv.view_models.NotificationViewModel

/**
 * The home screen: the post tabs, announcements, help, notifications and settings, chosen from the
 * bottom navigation, and the toolbar's entries to a new post, chats, search and the own profile.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var postTabs: View
    private lateinit var postPager: ViewPager
    private lateinit var notificationList: RecyclerView
    private lateinit var container: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It runs before setContentView, so any theme it applies reaches the views inflated there.
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        postPager = findViewById(R.id.post_tab_pager)
        val tabLayout = findViewById<TabLayout>(R.id.post_tab_layout)
        postTabs = tabLayout
        tabLayout.setSelectedTabIndicatorColor(resources.getColor(R.color.white))
        // Keeps up to two pages on each side of the current page alive, instead of rebuilding them
        // on every swipe.
        postPager.offscreenPageLimit = 2
        // With this behavior, the pager tells its fragments whether they are visible through
        // setUserVisibleHint.
        postPager.adapter = PostFragmentPagerAdapter(supportFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT)
        // The tabs take their titles from the adapter, and the tab and page selections stay in
        // sync.
        tabLayout.setupWithViewPager(postPager)

        notificationList = findViewById(R.id.notification_recycler_view)
        val notificationAdapter = NotificationAdapter(this)
        notificationList.layoutManager = LinearLayoutManager(this)
        notificationList.adapter = notificationAdapter
        // Because the activity is the owner, each new PagedList reaches the adapter only while the
        // activity is started, and the observer is dropped when the activity is destroyed.
        ViewModelProviders.of(this).get(NotificationViewModel::class.java)
            .fetchNotificationsFromFirestore(NotificationRepo.notificationPath())
            .observe(this, Observer<PagedList<NotificationData>> { notificationAdapter.submitList(it) })

        container = findViewById(R.id.main_container)
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener {
            showSection(it.itemId)
            // Returning true marks the tapped item as selected.
            true
        }

        // After a recreation such as a rotation, the intent still carries the same extras, so
        // routing again would open the chat or post a second time.
        if (savedInstanceState == null) route()
    }

    /**
     * Shows the posts or the notifications, which live in this layout, or puts the section's
     * fragment into the container.
     */
    private fun showSection(itemId: Int) {
        val fragment: Fragment? = when (itemId) {
            R.id.navigation_announcements -> AnnouncementFragment()
            R.id.navigation_help -> HelpFragment()
            R.id.navigation_settings -> SettingsFragment()
            else -> null
        }
        // An item id that matches no case hides all four areas.
        postTabs.visibility = if (itemId == R.id.navigation_posts) View.VISIBLE else View.GONE
        // The tabs and the pager always share one visibility.
        postPager.visibility = postTabs.visibility
        notificationList.visibility = if (itemId == R.id.navigation_notifications) View.VISIBLE else View.GONE
        container.visibility = if (fragment != null) View.VISIBLE else View.GONE
        // Every selection builds a new fragment, so selecting a section again resets its state,
        // and replace removes the previous section's fragment.
        fragment?.let { supportFragmentManager.beginTransaction().replace(R.id.main_container, it).commit() }
    }

    /**
     * A push notification opens the app through LoadingActivity, which hands its extras on to
     * here: "chat" opens that chat, "feed" opens that post.
     */
    private fun route() {
        // A missing or unknown "route" value does nothing, and the home screen stays.
        when (intent.getStringExtra("route")) {
            "chat" -> RouterHelper.launchActivity(
                this, ChatActivity::class.java,
                data = hashMapOf("userId" to (intent.getStringExtra("userId") ?: ""),
                    "chatRoomId" to (intent.getStringExtra("chatRoomId") ?: ""))
            )
            "feed" -> {
                val feedType = intent.getStringExtra("feed_type") ?: ""
                // Any value other than the enum's name, including the "" used for a missing extra,
                // opens FeedActivity; for example, "VIDEO" opens FeedVideoActivity.
                val target = if (feedType == FeedType.VIDEO.name) FeedVideoActivity::class.java else FeedActivity::class.java
                RouterHelper.launchActivity(
                    this, target,
                    data = hashMapOf("feed_id" to (intent.getStringExtra("feed_id") ?: ""), "feed_type" to feedType)
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.main_menu_new_post -> RouterHelper.launchActivity(this, NewPostActivity::class.java)
            R.id.main_menu_chats -> RouterHelper.launchActivity(this, ChatRoomsActivity::class.java)
            R.id.main_menu_search -> RouterHelper.launchActivity(this, SearchUserActivity::class.java)
            // The trailing lambda adds isCurrentUser, so the profile opens as the user's own.
            R.id.main_menu_profile -> RouterHelper.launchActivity(this, ProfileActivity::class.java) {
                it.putExtra("isCurrentUser", true)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true consumes the event; ids not matched above go to the superclass instead.
        return true
    }
}
