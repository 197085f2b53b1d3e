/*
 * Supplies the three post tabs, where position 0 is the public page, 1 the state page and any
 * other position the JNV page. getCount fixes the pager at three pages, so the else branches serve
 * position 2 only. Each getItem call builds a new fragment, and the titles line up by position
 * with the fragments returned for the same position.
 */
package com.pelritia.unitejnv.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.pelritia.unitejnv.fragments.JNVPostFragment
import com.pelritia.unitejnv.fragments.PublicPostFragment
import com.pelritia.unitejnv.fragments.StatePostFragment

/**
 * The behavior argument is passed to FragmentPagerAdapter as its behavior flag, not as a page
 * index.
 */
class PostFragmentPagerAdapter(fragmentManager: FragmentManager, behavior: Int): FragmentPagerAdapter(fragmentManager, behavior) {

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {

        return when (position) {
            0 -> "Public"
            1 -> "My State"
            else -> {
                "My JNV"
            }
        }
    }

    override fun getItem(position: Int): Fragment {

        return when (position) {
            0 -> {
                PublicPostFragment()
            }
            1 -> {
                StatePostFragment()
            }
            else -> {
                JNVPostFragment()
            }
        }
    }
}
