/*
 * Describes a user profile as stored in Cloud Firestore. Every constructor parameter has a
 * default, so Kotlin generates a no-argument constructor that Firestore's object mapper can use
 * when reading, then fills the values through the setters. Matching @get and @set PropertyName
 * annotations store each property under a short key, so changing the key on only one side would
 * make reads and writes disagree.
 */
package com.pelritia.unitejnv.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import com.pelritia.unitejnv.enums.ProfileVisibility
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.enums.UserType
import java.util.ArrayList
import java.util.Date

/**
 * userId is excluded on field, getter and setter, so it is never written to or read from the
 * document. A null timestamp is replaced with the server's time when written. A new User defaults
 * to ALUMNI, a status list holding only USER, PUBLIC visibility, messaging open to anyone and
 * lastSeen of 0.
 */
data class User(
    @field: Exclude @get: Exclude @set: Exclude var userId: String = "",
    @get: PropertyName("n") @set: PropertyName("n") var name: String = "",
    @get: PropertyName("g") @set: PropertyName("g") var gender: String = "",
    @get: PropertyName("s") @set: PropertyName("s") var state: String = "",
    @get: PropertyName("j") @set: PropertyName("j") var jnv: String = "",
    @get: PropertyName("pY") @set: PropertyName("pY") var passingYear: String = "",
    @get: PropertyName("dOB") @set: PropertyName("dOB") var dateOfBirth: String = "",
    @get: PropertyName("rT") @set: PropertyName("rT") var registrationToken: String? = null,
    @ServerTimestamp var timestamp: Date? = null,

    @get: PropertyName("pI") @set: PropertyName("pI") var profileImage: FeedImage? = null,
    @get: PropertyName("tI") @set: PropertyName("tI") var timelineImage: FeedImage? = null,
    @get: PropertyName("uT") @set: PropertyName("uT") var userType: UserType = UserType.ALUMNI,
    @get: PropertyName("uS") @set: PropertyName("uS") var userStatus: MutableList<UserStatus> = mutableListOf(UserStatus.USER),

    @get: PropertyName("cR") @set: PropertyName("cR") var chatRooms: MutableList<ChatRoom> = ArrayList(),
    @get: PropertyName("lS") @set: PropertyName("lS") var lastSeen: Long = 0,
    @get: PropertyName("aCMM") @set: PropertyName("aCMM") var anyoneCanMessageMe: Boolean = true,

    @get: PropertyName("cC") @set: PropertyName("cC") var currentCity: String = "",
    @get: PropertyName("hT") @set: PropertyName("hT") var homeTown: String = "",

    @get: PropertyName("uJs") @set: PropertyName("uJs") var userJNVs: MutableList<UserJNVs> = ArrayList(),
    @get: PropertyName("bUs") @set: PropertyName("bUs") var blockedUsers: MutableList<String> = ArrayList(),

    @get: PropertyName("pV") @set: PropertyName("pV") var profileVisibility: ProfileVisibility = ProfileVisibility.PUBLIC
)
