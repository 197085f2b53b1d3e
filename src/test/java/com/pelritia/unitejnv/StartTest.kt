/*
 * Launches the app without signing anyone in and checks that it opens LoginActivity showing at
 * least one text.
 */
package com.pelritia.unitejnv

import com.pelritia.unitejnv.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun signedOutStartShowsTheLoginScreen() {
        val screen = launchApp()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        assertTrue(texts(screen).isNotEmpty())
    }
}
