package com.pelritia.unitejnv.fragments

import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.Type

/*
 * The feed tabs that the pager adapters build. Each is the JNV list of its section with its own
 * category and scope: isState filters on the user's state, isJNV also on the user's JNV.
 */

class PublicPostFragment : JNVAnnouncementFragment(Category.POST, Type.PUBLIC, false, false)

class StatePostFragment : JNVAnnouncementFragment(Category.POST, Type.STATE, true, false)

class JNVPostFragment : JNVAnnouncementFragment(Category.POST, Type.JNV, true, true)

class PublicAnnouncementFragment : JNVAnnouncementFragment(Category.ANNOUNCEMENT, Type.PUBLIC, false, false)

class StateAnnouncementFragment : JNVAnnouncementFragment(Category.ANNOUNCEMENT, Type.STATE, true, false)

class PublicHelpFragment(report: Boolean, feedReportType: Boolean) :
    JNVHelpFragment(report, feedReportType, Type.PUBLIC, false, false)

class StateHelpFragment(report: Boolean, feedReportType: Boolean) :
    JNVHelpFragment(report, feedReportType, Type.STATE, true, false)
