package com.pelritia.unitejnv.common

import com.pelritia.unitejnv.common.firebase.FirebaseAuth

object ContextStore {
    /**
     * Object to store context variables throughout the app.
     */
    var needsSignUp = false
    /**
     * Read once, when this object is first touched; later sign-ins need an explicit reassignment.
     */
    var userId = FirebaseAuth().authId()
    var processing = false
    var STORAGE_PATH = ""
    var DOWNLOAD_STORAGE_PATH = "Videos"
}
