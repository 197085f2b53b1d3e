package com.pelritia.unitejnv

import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.repos.UserRepo
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun signedUpUserLandsOnMain() {
        signIn("u1")
        App.postLogin()
        await { UserRepo.getInstance().pushCurrentUsers(User(name = "Asha", state = "Kerala", jnv = "JNV Kottayam", passingYear = "2015")) }
        val screen = launchApp()
        assertEquals(MainActivity::class.java, screen.javaClass)
        println(texts(screen))
    }
}
