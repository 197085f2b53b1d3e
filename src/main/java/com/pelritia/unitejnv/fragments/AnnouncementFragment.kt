/*
 * Shows announcements as tabs: onViewCreated ties the TabLayout to a ViewPager whose
 * AnnouncementFragmentPagerAdapter supplies the pages through the child fragment manager.
 */
package com.pelritia.unitejnv.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.AnnouncementFragmentPagerAdapter

class AnnouncementFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_announcement, container , false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager = view.findViewById<ViewPager>(R.id.tab_pager)
        val tabLayout= view.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setSelectedTabIndicatorColor(resources.getColor(R.color.white))
        // childFragmentManager scopes the page fragments to this fragment rather than the
        // activity.
        val pagerAdapter = AnnouncementFragmentPagerAdapter(childFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT)

        // A limit of 2 keeps up to two pages on each side of the current one alive, so nearby tabs
        // are not recreated on each swipe.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = pagerAdapter

        tabLayout.setupWithViewPager(viewPager)
    }
}
