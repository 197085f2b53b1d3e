/*
 * Supplies the three help tabs: position 0 is the public page, 1 the state page and any other
 * position the JNV page, each built fresh with the report and feedReportType flags passed through
 * unchanged. getCount caps the pager at three pages, so the else branches only ever see position
 * 2. The tab titles depend on feedReportType: true gives "State" and "JNV", false gives "My State"
 * and "My JNV", while the first tab reads "Public" either way.
 */
package com.pelritia.unitejnv.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.pelritia.unitejnv.fragments.JNVHelpFragment
import com.pelritia.unitejnv.fragments.PublicHelpFragment
import com.pelritia.unitejnv.fragments.StateHelpFragment

/**
 * The behavior argument goes to FragmentPagerAdapter as its behavior flag, not as a page index.
 */
class HelpFragmentPagerAdapter(fragmentManager: FragmentManager, behavior: Int, private val report: Boolean, private val feedReportType: Boolean): FragmentPagerAdapter(fragmentManager, behavior) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                PublicHelpFragment(report, feedReportType)

            }
            1 -> {
                StateHelpFragment(report, feedReportType)
            }
            else -> {
                JNVHelpFragment(report, feedReportType)
            }
        }
    }

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (feedReportType){
            when (position) {
                0 -> {
                    "Public"

                }
                1 -> {
                    "State"
                }
                else -> {
                    "JNV"
                }
            }
        } else {
            when (position) {
                0 -> {
                    "Public"

                }
                1 -> {
                    "My State"
                }
                else -> {
                    "My JNV"
                }
            }
        }
    }
}
