/*
 * Describes one feed post as a Firestore document. Each property is mapped to a short field key by
 * paired getter and setter annotations, so reads and writes use the same key. Text, images, an
 * optional video, likes as a list of strings and embedded comments are all held in this one
 * document.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.enums.FeedType
import com.pelritia.unitejnv.enums.Type
import java.util.Date

/**
 * Every parameter has a default, so Kotlin generates the no-argument constructor that Firestore's
 * toObject needs. feedId is excluded from both directions, so the caller must fill it in after
 * reading. A null timestamp is replaced by the server's time on write.
 */
data class Feed(

    @get:Exclude
    @set:Exclude
    var feedId: String = "",

    @get:PropertyName("uI")
    @set:PropertyName("uI")
    var userId: String = "",

    @get:PropertyName("t")
    @set:PropertyName("t")
    var text: String? = null,

    @get:PropertyName("fIs")
    @set:PropertyName("fIs")
    var feedImages: MutableList<FeedImage> = mutableListOf(),

    @get:PropertyName("vU")
    @set:PropertyName("vU")
    var videoUrl: FeedVideo? = null,

    @get:PropertyName("cT")
    @set:PropertyName("cT")
    var category: Category = Category.POST,

    @get:PropertyName("typ")
    @set:PropertyName("typ")
    var type: Type = Type.PUBLIC,

    @get:PropertyName("fT")
    @set:PropertyName("fT")
    var feedType: FeedType = FeedType.TEXT,

    @get:PropertyName("fS")
    @set:PropertyName("fS")
    var feedState: String = "",

    @get:PropertyName("fJ")
    @set:PropertyName("fJ")
    var feedJNV: String = "",

    @get:PropertyName("fRT")
    @set:PropertyName("fRT")
    var feedReportType: FeedReportType? = null,

    @ServerTimestamp
    var timestamp: Date? = null,

    @get:PropertyName("ls")
    @set:PropertyName("ls")
    var likes: MutableList<String> = mutableListOf(),

    @get:PropertyName("cs")
    @set:PropertyName("cs")
    var comments: MutableList<Comment> = mutableListOf()
    ) {
}
