/*
 * Same three values as ContentIdType: TEXT, IMAGE and VIDEO.
 */
package com.pelritia.unitejnv.enums

enum class FeedType {
    TEXT,
    IMAGE,
    VIDEO;
}
