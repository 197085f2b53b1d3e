/*
 * Enumerates three content kinds, TEXT, IMAGE and VIDEO, in that order.
 */
package com.pelritia.unitejnv.enums

enum class ContentIdType {
    TEXT,
    IMAGE,
    VIDEO;
}
