/*
 * Tests the account screens end to end under Robolectric. Each test starts the app from its
 * launcher, pages the login slides to the sign-in button, answers the account picker's request
 * with an account built from a uid and email, and follows the screens the app starts on its own.
 * Sign-up is checked by filling the form through the same listeners a user's taps reach, then
 * reading back the stored user and counters. Other tests cover refused forms, a rebuilt screen, a
 * cancelled sign-in and switching accounts. All of them rest on AppTest's looper, waiting and
 * reset helpers, so each test starts signed out with an empty server.
 */
package com.pelritia.unitejnv

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pelritia.unitejnv.activities.LoginActivity
import com.pelritia.unitejnv.activities.NewUserSignUpActivity
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.models.UserCount
import com.pelritia.unitejnv.repos.UserRepo
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {

    /** Goes through the slides to the sign-in button and taps it; returns the request Google gets. */
    private fun tapSignIn(login: Activity): Intent {
        val pager = login.findViewById<ViewPager>(R.id.slide_view_pager)
        // Jumps straight to slide index 3, where the next button has to be visible; tapping it
        // hides the slides and shows the sign-in button.
        pager.currentItem = 3
        idle()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.next_button).visibility)
        login.findViewById<View>(R.id.next_button).performClick()
        assertEquals(View.GONE, pager.visibility)
        tap(login.findViewById(R.id.signin_button))
        idle()
        return signInRequest(login).intent
    }

    /** Google's sign-in button passes on the taps of the button inside it. */
    private fun tap(button: ViewGroup) = button.getChildAt(0).performClick()

    /** The request for Google's account picker, past the screens the app started before it. */
    private fun signInRequest(login: Activity) =
        generateSequence { shadowOf(login).nextStartedActivityForResult }.first { it.requestCode == 11 }

    /** What Google's account picker hands back for the account uid. */
    private fun pickerResult(uid: String, email: String) = Intent().putExtra("googleSignInAccount",
        GoogleSignInAccount.zaa("""{"id":"$uid","tokenId":"${idToken(uid, email)}","email":"$email",
            "expirationTime":"${System.currentTimeMillis() / 1000 + 3600}","obfuscatedIdentifier":"$uid","grantedScopes":[]}"""))

    private fun signInFromLauncher(uid: String, email: String = "$uid@example.com"): Activity {
        val login = launchApp()
        assertEquals(LoginActivity::class.java, login.javaClass)
        val request = tapSignIn(login)
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, pickerResult(uid, email))
        // Waits for a 1500 ms settle, longer than follow's default 600, before taking the screen
        // the app ends on. The tests below expect the sign-up screen for an account without a
        // stored user and the main screen otherwise.
        return follow(login, 1500)
    }

    private fun pick(screen: Activity, id: Int, item: String) {
        val view = screen.findViewById<AutoCompleteTextView>(id)
        // The choices are filled in later, so the helper waits for them; first below throws when
        // item is not one of them.
        waitUntil { view.adapter != null && view.adapter.count > 0 }
        val index = (0 until view.adapter.count).first { view.adapter.getItem(it) == item }
        // setText with false doesn't filter the list, and the item listener is then called
        // directly with a ListView over the same adapter, as a tap in the drop-down would do.
        view.setText(item, false)
        view.onItemClickListener.onItemClick(ListView(screen).apply { adapter = view.adapter }, null, index, index.toLong())
        idle()
    }

    private fun register(screen: Activity, name: String) {
        screen.findViewById<TextInputLayout>(R.id.register_name_text).editText!!.setText(name)
        // Only the name is set; the other fields keep what earlier steps chose, so the refusal
        // order can be checked one field at a time.
        screen.findViewById<View>(R.id.register_button).performClick()
    }

    /**
     * Stores a complete user document straight on the server, so signing in with this uid skips
     * sign-up.
     */
    private fun existingUser(uid: String, name: String) = await {
        FirestoreHelper.post("users", uid, User(uid, name, state = "Kerala", jnv = "JNV Kottayam", passingYear = "2015",
            profileImage = FeedImage(imageUrl = "https://example.com/$uid.png")), false)
    }

    @Test
    fun newAccountSignsUpFromTheLauncher() {
        val signUp = signInFromLauncher("asha", "asha@example.com")
        assertEquals(NewUserSignUpActivity::class.java, signUp.javaClass)
        // The e-mail field is filled from the account the picker returned.
        assertEquals("asha@example.com", signUp.findViewById<TextInputLayout>(R.id.register_email_text).editText!!.text.toString())

        register(signUp, "Asha")
        pick(signUp, R.id.genderAutoCompleteText, "Female")
        pick(signUp, R.id.stateAutoCompleteText, "Kerala")
        pick(signUp, R.id.JNVAutoCompleteText, "JNV Kottayam")
        pick(signUp, R.id.yearAutoCompleteText, "2015")
        signUp.findViewById<View>(R.id.dobAutoCompleteText).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Months count from 0, so this is 15 January 2000.
            updateDate(2000, 0, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        signUp.findViewById<View>(R.id.register_button).performClick()
        val main = follow(signUp, 1500)

        assertEquals(MainActivity::class.java, main.javaClass)
        val user = await { UserRepo.getInstance().getUser("asha") }!!
        // Name, gender, state, school and year come from the form; the picture address matches the
        // picture claim in the id token.
        assertEquals(listOf("Asha", "Female", "Kerala", "JNV Kottayam", "2015"), listOf(user.name, user.gender, user.state, user.jnv, user.passingYear))
        assertTrue(user.dateOfBirth.contains("2000"))
        assertEquals("https://example.com/asha.png", user.profileImage?.imageUrl)
        // The counter document must show one user in total, and one for this state and school.
        val count = await { FirestoreHelper.getDocument("extra", "user_count", false) }.value!!.toObject(UserCount::class.java)!!
        assertEquals(1L, count.totalUser.toLong())
        assertEquals(1L, count.states.single { it.stateName == "Kerala" }.jnvs.single { it.jnvName == "JNV Kottayam" }.jnvCount.toLong())
    }

    @Test
    fun signUpRefusesEachMissingField() {
        val signUp = signInFromLauncher("ravi")
        // Reads the latest dialog's header and dismisses it, so the next refusal shows a new
        // dialog.
        fun message(): String {
            val dialog = ShadowDialog.getLatestDialog()
            return dialog.findViewById<TextView>(R.id.messageHeader).text.toString().also { dialog.dismiss() }
        }
        // Fields are refused in order, name, then gender, then state, each as soon as the ones
        // before it are filled.
        register(signUp, "")
        assertEquals("Name cannot be blank", message())
        register(signUp, "Ravi")
        assertEquals("Please choose your gender", message())
        pick(signUp, R.id.genderAutoCompleteText, "Male")
        register(signUp, "Ravi")
        assertEquals("Please choose your state", message())
        // No screen is started after a refusal, and no user is stored.
        assertEquals(NewUserSignUpActivity::class.java, follow(signUp).javaClass)
        assertEquals(null, await { UserRepo.getInstance().getUser("ravi") })
    }

    @Test
    fun datePickerOpenWhileTheScreenIsRebuiltStillSetsTheDate() {
        // The test builds its own controller from the sign-up screen's intent, since only a
        // controller can recreate the screen.
        val signUp = Robolectric.buildActivity(NewUserSignUpActivity::class.java, signInFromLauncher("ravi").intent).setup()
        signUp.get().findViewById<View>(R.id.dobAutoCompleteText).performClick()
        idle()
        // The screen is destroyed and rebuilt while its date dialog is showing; the date picked
        // afterwards must still reach the rebuilt screen's field.
        signUp.recreate()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2000, 0, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertTrue(signUp.get().findViewById<TextView>(R.id.dobAutoCompleteText).text.contains("2000"))
    }

    @Test
    fun failedGoogleSignInLetsTheUserTryAgain() {
        val login = launchApp()
        val request = tapSignIn(login)
        // A cancelled picker hands back no data.
        shadowOf(login).receiveResult(request, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("SignIn Failed", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_progress_bar).visibility)
        // A second tap must send a new request; signInRequest throws otherwise.
        tap(login.findViewById(R.id.signin_button))
        idle()
        signInRequest(login)
    }

    @Test
    fun logOutThenSignInAsAnotherAccountUsesThatAccount() {
        // Both accounts are stored beforehand, so each sign-in goes straight to the main screen.
        existingUser("meera", "Meera")
        existingUser("john", "John")
        val main = signInFromLauncher("meera")
        assertEquals(MainActivity::class.java, main.javaClass)
        assertEquals("Meera", UserRepo.getInstance().get()!!.name)

        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        idle()
        val settings = (main as AppCompatActivity).supportFragmentManager.fragments
            .filterIsInstance<PreferenceFragmentCompat>().single()
        settings.findPreference<Preference>("logout")!!.performClick()
        idle()
        // Confirming the log-out dialog must lead back to the login screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmationPositiveButton).performClick()
        val login = follow(main)
        assertEquals(LoginActivity::class.java, login.javaClass)

        val request = tapSignIn(login)
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, pickerResult("john", "john@example.com"))
        val next = follow(login, 1500)
        assertEquals(MainActivity::class.java, next.javaClass)
        assertEquals("John", UserRepo.getInstance().get()!!.name)
        // The whole-document save of the app writes the signed-in account's document.
        await { UserRepo.getInstance().pushCurrentUsers(UserRepo.getInstance().get()!!.apply { homeTown = "Pune" }) }
        assertEquals("Pune", await { UserRepo.getInstance().getUser("john") }!!.homeTown)
        // The first account's document is left alone and keeps the empty homeTown it was stored
        // with.
        assertEquals("", await { UserRepo.getInstance().getUser("meera") }!!.homeTown)
    }
}
