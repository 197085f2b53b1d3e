/*
 * Four visibility levels, declared PUBLIC, STATE, JNV, PRIVATE in that order.
 */
package com.pelritia.unitejnv.enums

enum class ProfileVisibility{
    PUBLIC,
    STATE,
    JNV,
    PRIVATE
}
