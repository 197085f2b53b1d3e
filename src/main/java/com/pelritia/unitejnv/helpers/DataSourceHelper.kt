/*
 * Builds live, paged lists of feed items, notifications and users, each from its own data source
 * factory keyed by Int. Every fetch call makes a fresh factory and LiveData and stores it in the
 * matching field, replacing what that field held, so the returned object and the field refer to
 * the same list until the next call of that kind. All three lists share one paging setup: page
 * size 2 with placeholders enabled.
 */
package com.pelritia.unitejnv.helpers

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.enums.UserSearchType
import com.pelritia.unitejnv.factory.FeedDataSourceFactory
import com.pelritia.unitejnv.factory.NotificationDataSourceFactory
import com.pelritia.unitejnv.factory.UserDataSourceFactory
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.models.NotificationData
import com.pelritia.unitejnv.models.UserData

class DataSourceHelper {

    companion object : Singleton<DataSourceHelper>(::DataSourceHelper)

    private lateinit var feedPagedList: LiveData<PagedList<FeedData>>

    private lateinit var notificationPagedList: LiveData<PagedList<NotificationData>>

    private lateinit var userPagedList: LiveData<PagedList<UserData>>


    fun fetchLiveFeedPagedList(
        path: String,
        category: Category,
        type: Type,
        isState: Boolean,
        isJNV: Boolean,
        isUserFeed: Boolean,
        feedReportType: FeedReportType?
    ): LiveData<PagedList<FeedData>> {

        val feedFactory =
            FeedDataSourceFactory(path, category, type, isState, isJNV, isUserFeed, feedReportType)

        /**
         * With only a page size set, the paging library loads three pages first and prefetches one
         * page ahead: here an initial load of 6 items, and the next load starts once the view
         * comes within 2 items of a loaded edge. Placeholders show as nulls only if the data
         * source reports a total count.
         */
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(true)
            .setPageSize(2).build()

        feedPagedList = LivePagedListBuilder<Int, FeedData>(feedFactory, config).build()

        return feedPagedList
    }

    fun fetchLiveNotificationPagedList(path: String): LiveData<PagedList<NotificationData>> {
        val notificationFactory = NotificationDataSourceFactory(path)

        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(true)
            .setPageSize(2).build()

        notificationPagedList =
            LivePagedListBuilder<Int, NotificationData>(notificationFactory, config).build()

        return notificationPagedList
    }


    fun fetchLiveUserPagedList(
        type: UserSearchType,
        searchText: String?,
        stateText: String?,
        jnvText: String?
    ): LiveData<PagedList<UserData>> {

        val userFactory = UserDataSourceFactory(type, searchText, stateText, jnvText)

        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(true)
            .setPageSize(2).build()

        userPagedList = LivePagedListBuilder<Int, UserData>(userFactory, config).build()

        return userPagedList
    }


}
