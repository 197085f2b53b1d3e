/*
 * Creates a new NotificationDataSource for the given path on each create call and posts it to a
 * private LiveData before returning it to the paging library.
 */
package com.pelritia.unitejnv.factory

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.pelritia.unitejnv.datasources.NotificationDataSource
import com.pelritia.unitejnv.models.NotificationData

class NotificationDataSourceFactory(
    private val path : String
) : DataSource.Factory<Int, NotificationData>(){

    private val notificationLiveDataSource = MutableLiveData<NotificationDataSource>()

    override fun create(): DataSource<Int, NotificationData> {
        val notificationDataSource = NotificationDataSource(path)
        notificationLiveDataSource.postValue(notificationDataSource)
        return notificationDataSource
    }
}
