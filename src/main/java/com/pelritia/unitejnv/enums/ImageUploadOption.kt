/*
 * Names three image upload targets: feed, profile and timeline images.
 */
package com.pelritia.unitejnv.enums

enum class ImageUploadOption {
    FEED_IMAGE,
    PROFILE_IMAGE,
    TIMELINE_IMAGE;
}
