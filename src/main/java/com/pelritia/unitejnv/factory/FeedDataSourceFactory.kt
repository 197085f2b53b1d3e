/*
 * Builds a fresh FeedDataSource on each create call, passing along the path, category, scope flags
 * and optional report type fixed at construction. Each new source is also posted to a private
 * LiveData before being returned.
 */
package com.pelritia.unitejnv.factory

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.pelritia.unitejnv.datasources.FeedDataSource
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.models.FeedData

class FeedDataSourceFactory(
    private val path : String,
    private val category: Category,
    private val type: Type,
    private val isState: Boolean,
    private val isJNV: Boolean,
    private val isUserFeed: Boolean,
    private val feedReportType: FeedReportType?
)
    : DataSource.Factory<Int, FeedData>(){

    private val feedLiveDataSource = MutableLiveData<FeedDataSource>()

    /**
     * The paging library calls this again after a source is invalidated, so each call must return
     * a new instance.
     */
    override fun create(): DataSource<Int, FeedData> {
        val feedDataSource = FeedDataSource(path,category,type,isState,isJNV,isUserFeed,feedReportType)
        feedLiveDataSource.postValue(feedDataSource)
        return feedDataSource
    }
}
