package com.pelritia.unitejnv.factory

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.pelritia.unitejnv.datasources.UserDataSource
import com.pelritia.unitejnv.enums.UserSearchType
import com.pelritia.unitejnv.models.UserData

/**
 * Creates a new UserDataSource from the search mode and three optional text filters on each create
 * call. It posts that source to a private LiveData, then returns it for paging.
 */
class UserDataSourceFactory(
    private val type: UserSearchType,
    private val searchText: String?,
    private val stateText: String?,
    private val jnvText: String?
) : DataSource.Factory<Int, UserData>(){

    private val userLiveDataSource = MutableLiveData<UserDataSource>()

    override fun create(): DataSource<Int, UserData> {
        val userDataSource = UserDataSource(type,searchText,stateText,jnvText)
        userLiveDataSource.postValue(userDataSource)
        return userDataSource
    }
}
