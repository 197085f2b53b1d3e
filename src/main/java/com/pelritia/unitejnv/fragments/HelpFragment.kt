/*
 * Shows help feeds as tabs: onViewCreated connects the TabLayout to a ViewPager paged by
 * HelpFragmentPagerAdapter, built with the child fragment manager and two false flags.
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
import com.pelritia.unitejnv.adapters.HelpFragmentPagerAdapter

class HelpFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_help, container , false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val viewPager = view.findViewById<ViewPager>(R.id.tab_pager)
        val tabLayout= view.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setSelectedTabIndicatorColor(resources.getColor(R.color.white))
        // The two false arguments are positional; HelpFragmentPagerAdapter decides what they
        // switch.
        val pagerAdapter = HelpFragmentPagerAdapter(childFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT, false, false)

        // As in AnnouncementFragment, up to two pages on each side of the current one stay alive.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = pagerAdapter

        tabLayout.setupWithViewPager(viewPager)

    }
}
