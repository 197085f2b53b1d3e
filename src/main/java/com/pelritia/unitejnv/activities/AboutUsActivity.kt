/*
 * Builds an About screen from a chained AboutPage builder, applies the stored theme first, and
 * installs the built page as the whole content view. A profile entry opens ProfileActivity and
 * picks its extras by whether the signed-in user matches one fixed account id. Other entries link
 * to social pages and email.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.utils.ColorStore
import mehdi.sakout.aboutpage.AboutPage
import mehdi.sakout.aboutpage.Element

class AboutUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Applied before the page is built and set as content, so its views pick up the chosen
        // theme.
        ColorStore.setTheme(this)
        val aboutPage = AboutPage(this)
            .isRTL(false)
            .setImage(R.drawable.logo)
            .setDescription("Welcome to Unite JNV. I am Ravi Kumar, JNV Kalahandi, Odisha, 2013 pass out. The mission of making this App is to unite all Navodayans, so that everyone will be able to help each other. This App endows you to connect all alumni students of JNVs")
            .addItem(
                Element()
                    .setTitle("App version : 1.3.3")
                    .setIconDrawable(R.drawable.logo)
            )
            .addGroup("Connect with me")
            .addItem(Element().setTitle("My Profile").setIconDrawable(R.drawable.about_me_icon).setOnClickListener {

            RouterHelper.launchActivity(this, ProfileActivity::class.java) {
                 // If the signed-in user is that fixed account, only the current-user flag is
                 // sent; anyone else gets that id under userId instead.
                 if(ContextStore.userId == "EPhLQ63Gvcfu03FgcmKgTZqG2xn2") {
                    it.putExtra("isCurrentUser", true)
                 } else {
                    // open the developer's profile
                    it.putExtra("userId", "EPhLQ63Gvcfu03FgcmKgTZqG2xn2")
                 }
            }
        })
        .addFacebook("example.user.01", "Facebook")
        .addFacebook("Example-Page-000000000000000", "Like Unite JNV")
            .addEmail("contact@mail.example", "Email me")


        val aboutView = aboutPage.create()

        setContentView(aboutView)
    }



}
