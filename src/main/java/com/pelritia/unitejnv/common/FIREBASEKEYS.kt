/*
 * Holds the short key strings used as field names in the Firebase database, grouped by the kind of
 * record they belong to. Reads and writes must use the same constant, and changing a value renames
 * the field, so data already stored under the old key no longer matches.
 */
package com.pelritia.unitejnv.common

/**
 * Short Firebase database keys
 */
object FIREBASEKEYS {

    /**
     * Strings repeat across groups, such as "j" in USER, USER_DETAILS and USER_COUNT, so a key is
     * only distinct within its own group.
     */
    object USER {
        const val gender = "g"
        const val userType = "uT"
        const val dateOfBirth = "dOB"
        const val jnv = "j"
        const val currentCity = "cC"
        const val homeTown = "hT"
        const val state = "s"
        const val passingYear = "pY"
        const val registrationToken = "rT"
        const val userJNVs = "uJs"
        const val name = "n"
        const val profileImage = "pI"
        const val timelineImage = "tI"
        const val userStatus = "uS"
        const val lastSeen = "lS"
        const val anyoneCanMessageMe = "aCMM"
        const val profileVisibility = "pV"
        const val chatRooms = "cR"
        const val blockedUsers = "bUs"
    }

    object USER_DETAILS {
        const val jnv = "j"
        const val state = "s"
        const val startYear = "sY"
        const val endYear = "eY"
    }

    object FEED {
        const val type = "typ"
        const val feedType = "fT"
        /**
         * Unlike COMMENT, CHAT_MESSAGE, NOTIFICATION and RELEASE_NOTE, which use "ts", feed items
         * store their time under the full word "timestamp".
         */
        const val timestamp = "timestamp"
        const val category = "cT"
        const val feedJNV = "fJ"
        const val feedState = "fS"
        const val userId = "uI"
        const val text = "t"
        const val comments = "cs"
        const val likes = "ls"
        const val videoUrl = "vU"
        const val feedImages = "fIs"
        const val feedReportType = "fRT"
    }

    object COMMENT {
        const val timestamp = "ts"
        const val userId = "uI"
        const val text = "t"
    }

    object CHAT_MESSAGE {
        const val timestamp = "ts"
        const val fromUserId = "fUI"
        const val toUserId = "tUI"
        const val message = "m"
        const val seen = "s"
    }

    object NOTIFICATION {
        const val timestamp = "ts"
        const val notificationType = "nT"
        const val contentId = "cI"
        const val contentIdType = "cIT"
        const val comments = "cs"
        const val likes = "ls"
    }

    object CHAT_ROOM {
        const val userId = "uI"
        const val chatRoomId = "cRI"
    }

    object RELEASE_NOTE {
        const val releaseNotes = "rNs"
        const val appVersion = "aV"
        const val timestamp = "ts"
        const val text = "t"
    }

    object FAQ {
        const val faq = "faq"
        const val question = "q"
        const val answer = "a"
    }

    /**
     * jnvs and states reuse "j" and "s", the same strings USER uses for jnv and state.
     */
    object USER_COUNT {
        const val jnvs = "j"
        const val stateCount = "sC"
        const val jnvCount = "jC"
        const val jnvName = "jN"
        const val states = "s"
        const val stateName = "sN"
        const val totalUser = "tU"
    }
}
