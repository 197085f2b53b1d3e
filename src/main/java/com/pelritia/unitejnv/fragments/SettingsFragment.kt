/*
 * Builds the settings screen from an XML preference resource and wires each entry to an action:
 * launching app screens, opening share or browser intents, storing the theme in shared
 * preferences, or sending profile-visibility and messaging changes through UserViewModel. Every
 * listener except the classmates one is attached only when UserRepo returns a cached user, so with
 * no user only that entry gets a listener here. Visibility and messaging changes update the cached
 * user object before calling the view model, so the in-memory copy matches what was sent. The
 * admin category is shown only when the user's status holds ADMIN or EDITOR, and two of its
 * entries check again for ADMIN at click time.
 */
package com.pelritia.unitejnv.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.activities.AboutUsActivity
import com.pelritia.unitejnv.activities.BlockUserActivity
import com.pelritia.unitejnv.activities.FAQActivity
import com.pelritia.unitejnv.activities.FeedsReportActivity
import com.pelritia.unitejnv.activities.LoadingActivity
import com.pelritia.unitejnv.activities.MyClassmatesActivity
import com.pelritia.unitejnv.activities.ReleaseNotesActivity
import com.pelritia.unitejnv.activities.UserCountActivity
import com.pelritia.unitejnv.common.firebase.FirebaseAuth
import com.pelritia.unitejnv.enums.ProfileVisibility
import com.pelritia.unitejnv.enums.UserStatus
import com.pelritia.unitejnv.helpers.askForVerification
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.helpers.showFAQDialog
import com.pelritia.unitejnv.helpers.showReleaseNoteDialog
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.helpers.SharedPreferenceHelper
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.view_models.UserViewModel

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Created on first access, which happens in onViewCreated.
     */
    private val userRepo by lazy {
        UserRepo.getInstance()
    }

    /**
     * Every key looked up later must exist in this resource, otherwise findPreference returns null
     * and the safe calls skip that wiring without any error.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_preference, rootKey)
    }

    /**
     * Each listener casts activity to AppCompatActivity when it runs, so the host must be an
     * AppCompatActivity and the fragment must still be attached at click time.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Wired before the user check, so this entry responds even when no cached user exists.
        findPreference<Preference>("my_classmates")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            RouterHelper.launchActivity(activity as AppCompatActivity, MyClassmatesActivity::class.java)
            true
        }

        // Scoped to this fragment, so the same view model instance is shared by all the listeners
        // below.
        val userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        // When get() returns null, none of the remaining preferences receive listeners or initial
        // values.
        userRepo.get()?.let { user ->
            // Profile Visibility Settings
            val profileVisibilityPreference = findPreference<ListPreference>("profile_visibility")
            // The summary shows the enum's toString, not the list entry's display label.
            profileVisibilityPreference?.summary = user.profileVisibility.toString()
            profileVisibilityPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                preference.summary = newValue.toString()
                // The list's entry values must match ProfileVisibility constant names exactly,
                // because valueOf throws IllegalArgumentException for any other string. The cached
                // user takes it too, as with the message switch below, so later saves keep it.
                user.profileVisibility = ProfileVisibility.valueOf(newValue.toString())
                // Passes the value just stored on the user, so the server and the cached copy get
                // the same constant.
                userViewModel.updateProfileVisibility(activity as AppCompatActivity, user.profileVisibility)
                true
            }

            // Theme Changer
            val themePreference = findPreference<ListPreference>("app_theme")
            // Falls back to "NILGIRI" when no theme is stored, and that name is shown as the
            // summary.
            val themeName = SharedPreferenceHelper(activity as AppCompatActivity).getString("app_theme")?:"NILGIRI"
            themePreference?.summary = themeName
            themePreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                return@OnPreferenceChangeListener when(themeName.equals(newValue.toString())) {
                    true -> true
                    else -> {
                        preference.summary = newValue.toString()
                        SharedPreferenceHelper(activity as AppCompatActivity).putString("app_theme", newValue.toString())
                        RouterHelper.launchActivity(activity as AppCompatActivity, LoadingActivity::class.java, true)
                        true
                    }
                }
            }

            // All Navodayan
            findPreference<Preference>("total_navodayan")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                RouterHelper.launchActivity(activity as AppCompatActivity, UserCountActivity::class.java)
                true
            }

            // Anyone can message me
            val anyoneCanMessageMePreference = findPreference<SwitchPreference>("anyone_can_message_me")
            // Sets the switch from the cached user, so its shown state follows the user rather
            // than any value saved by the switch earlier.
            anyoneCanMessageMePreference?.isChecked = user.anyoneCanMessageMe
            // newValue is ignored and the cached flag is flipped instead, which stays correct only
            // while the switch and user.anyoneCanMessageMe begin equal, as set just above.
            // Example: flag true, tap, flag becomes false and false is sent.
            anyoneCanMessageMePreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                if(user.anyoneCanMessageMe) {
                    user.anyoneCanMessageMe = false
                    userViewModel.updateAnyoneCanMessageMe(activity as AppCompatActivity, false)
                } else {
                    user.anyoneCanMessageMe = true
                    userViewModel.updateAnyoneCanMessageMe(activity as AppCompatActivity, true)
                }
                true
            }

            // Block User List
            findPreference<Preference>("blocked_user_list")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                RouterHelper.launchActivity(activity as AppCompatActivity, BlockUserActivity::class.java)
                true
            }

            // View FAQ
            findPreference<Preference>("view_faq")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                RouterHelper.launchActivity(activity as AppCompatActivity, FAQActivity::class.java)
                true
            }

            // Share Unite JNV
            findPreference<Preference>("share_unite_jnv")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // A plain-text send intent shown through the system chooser, so the user picks
                // which app shares it.
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Unite JNV")
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download Unite JNV from Google Play Store. A platform to connect all Navodayan.\n\n" + "https://play.google.com/store/apps/details?id=com.pelritia.unitejnv")
                startActivity(Intent.createChooser(shareIntent, "Share Using"))
                true
            }

            // Rate us
            findPreference<Preference>("rate_unite_jnv")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Opens the store listing with whichever app handles ACTION_VIEW for this URL.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelritia.unitejnv")))
                true
            }

            // Privacy Policy
            findPreference<Preference>("privacy_policy")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val browse = Intent(Intent.ACTION_VIEW)
                // Opened in whichever app handles the link; the terms entry below works the same
                // way with a different page.
                browse.data = Uri.parse("https://policies.example/p/blog-page.html")
                startActivity(browse)
                true
            }

            // Term and Condition
            findPreference<Preference>("term_n_condition")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val browse = Intent(Intent.ACTION_VIEW)
                browse.data = Uri.parse("https://policies.example/p/blog-page_17.html")
                startActivity(browse)
                true
            }

            // About Us
            findPreference<Preference>("about_us")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                RouterHelper.launchActivity(activity as AppCompatActivity, AboutUsActivity::class.java)
                true
            }

            // Release Notes
            findPreference<Preference>("release_notes")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                RouterHelper.launchActivity(activity as AppCompatActivity, ReleaseNotesActivity::class.java)
                true
            }

            // Log out
            findPreference<Preference>("logout")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Logout and the relaunch run only in the confirmation callback; the click itself
                // returns true at once, whatever the user answers.
                askForVerification(activity as AppCompatActivity, message = "Are you sure want to logout from the app!"){
                    FirebaseAuth().logout()
                    // Launched with true as the third argument, as the theme change does.
                    RouterHelper.launchActivity(activity as AppCompatActivity, LoadingActivity::class.java, true)
                }
                true
            }

            // Admin Settings
            if(user.userStatus.contains(UserStatus.ADMIN) || user.userStatus.contains(UserStatus.EDITOR)) {
                findPreference<PreferenceCategory>("admin_settings")?.isVisible = true

                findPreference<Preference>("help_feed_reports")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // An EDITOR can see this entry, but gets a message instead of the reports
                    // screen; only ADMIN opens it.
                    when(user.userStatus.contains(UserStatus.ADMIN)) {
                        false -> showConfirmation(activity as AppCompatActivity, "Required ADMIN permission")
                        else -> {
                            RouterHelper.launchActivity(activity as AppCompatActivity, FeedsReportActivity::class.java)
                        }
                    }
                    true
                }

                findPreference<Preference>("add_release_note")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Same rule as the reports entry: EDITOR is shown the permission message,
                    // ADMIN gets the release-note dialog.
                    when(user.userStatus.contains(UserStatus.ADMIN)) {
                        false -> showConfirmation(activity as AppCompatActivity, "Required ADMIN permission")
                        else -> showReleaseNoteDialog(activity as AppCompatActivity)
                    }
                    true
                }

                // Unlike its two neighbours, this entry makes no ADMIN check, so an EDITOR can
                // open the FAQ dialog too.
                findPreference<Preference>("add_faq")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showFAQDialog(activity as AppCompatActivity)
                    true
                }
            }
        }
    }
}
