/*
 * Shows the help feed reports as swipeable tabs. It applies the stored theme, sets up a titled
 * toolbar, and links a ViewPager fed by HelpFragmentPagerAdapter to a TabLayout so the tabs and
 * pages stay in step.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.HelpFragmentPagerAdapter
import com.pelritia.unitejnv.utils.ColorStore

class FeedsReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated views use it.
        ColorStore.setTheme(this)

        setContentView(R.layout.activity_feeds_report)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Help Feed Reports"

        val viewPager = findViewById<ViewPager>(R.id.tab_pager)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        tabLayout.setSelectedTabIndicatorColor(resources.getColor(R.color.white))
        val adapter = HelpFragmentPagerAdapter(supportFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT, true, true)
        // Keeps two pages on each side of the current one alive, so moving between nearby tabs
        // does not recreate their fragments.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        // This runs after the adapter is set because the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager)
    }
}
