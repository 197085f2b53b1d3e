/*
 * Three user search modes, handed to UserDataSource through UserDataSourceFactory.
 */
package com.pelritia.unitejnv.enums

enum class UserSearchType{
    ADVANCE_SEARCH,
    TEXT_SEARCH,
    CLASSMATE
}
