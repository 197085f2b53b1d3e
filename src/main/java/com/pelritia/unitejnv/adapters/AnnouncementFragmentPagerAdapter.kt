/*
 * Supplies three announcement pages. Position 0 gives the public fragment and title, 1 the state
 * ones, and any other position the JNV ones. getItem and getPageTitle must keep the same order,
 * and getCount fixes the count at 3, so position 2 is the last page the else branches reach.
 */
package com.pelritia.unitejnv.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.pelritia.unitejnv.fragments.JNVAnnouncementFragment
import com.pelritia.unitejnv.fragments.PublicAnnouncementFragment
import com.pelritia.unitejnv.fragments.StateAnnouncementFragment

class AnnouncementFragmentPagerAdapter(fragmentManager: FragmentManager, behavior: Int) : FragmentPagerAdapter(
    fragmentManager,
    behavior
) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> PublicAnnouncementFragment()
            1 -> StateAnnouncementFragment()
            else -> JNVAnnouncementFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "Public"
            1 -> "My State"
            else -> "My JNV"
        }
    }

    override fun getCount(): Int {
        return 3
    }

}
