/*
 * Request codes that tell image, timeline, profile and video picker results apart.
 */
package com.pelritia.unitejnv.utils

val IMAGE_PICKER = 100
val TIMELINE_IMAGE_PICKER = 200
val PROFILE_IMAGE_PICKER = 210

val VIDEO_PICKER = 500
