package com.pelritia.unitejnv.common

open class Singleton<out T>(private val factory: () -> T) {
    private var _instance: T? = null
    val instance: T
        // Synchronized, so two threads reading first never both run the factory.
        @Synchronized get() {
            // Factory runs on the first read; later reads return the cached instance.
            if (_instance == null) {
                _instance = factory()
            }
            return _instance!!
        }

    // The property's getter already has the JVM name getInstance.
    @JvmName("sharedInstance")
    fun getInstance(): T = instance
}
