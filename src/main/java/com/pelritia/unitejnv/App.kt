/*
 * Sets up the app once at process start: it turns on image loading and Firebase offline caching,
 * sets the storage root, records the signed-in user and creates working folders. The order in
 * onCreate matters, because createDirectories builds its folders under the path that initVariables
 * sets.
 */
package com.pelritia.unitejnv

import android.app.Application
import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.messaging.FirebaseMessaging
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.utils.LOG
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        initServices()
        initVariables(applicationContext)
        postLogin()
        createDirectories()

    }

    private fun initServices() {
        Fresco.initialize(this)
        // Firebase requires persistence to be enabled before any other use of this database
        // instance.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()
        FirebaseFirestore.getInstance().setFirestoreSettings(settings)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true

    }
    private fun initVariables(context: Context) {
        ContextStore.STORAGE_PATH = context.filesDir.absolutePath + "/UniteJNV"

    }
    private fun createDirectories(){
        val folders = listOf("videos", "trash", "temp", "cached", "feed_image")

        for (folder in folders) {
            // This relies on STORAGE_PATH already being set; mkdirs also creates the UniteJNV
            // parent on first run.
            val directory = File(ContextStore.STORAGE_PATH, folder)
            if(!directory.exists()){
                directory.mkdirs()
            }
        }
    }


    companion object {

        /**
         * This lives in the companion so it can be called without an App instance; it leaves
         * userId unchanged when nobody is logged in or the auth id is empty.
         */
        fun postLogin() {
            if (!FirebaseAuth().isLoggedIn()) return
            val authId = FirebaseAuth().authId()
            if (authId.isEmpty()) return


            LOG("init app $authId")
            ContextStore.userId = authId
        }

    }
}
