/*
 * Holds two color helpers: one scales only a color's alpha channel, the other reads the stored
 * "app_theme" preference and applies the matching style to an activity.
 */
package com.pelritia.unitejnv.utils

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.helpers.SharedPreferenceHelper
import kotlin.math.roundToInt

object ColorStore {

    fun getColorWithAlpha(color: Int, ratio: Float): Int {
        // Alpha is scaled and rounded while red, green and blue are kept; e.g. alpha 200 with
        // ratio 0.5 gives 100.
        val alpha = (Color.alpha(color) * ratio).roundToInt()
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(alpha, r, g, b)
    }

    fun setTheme(activity: AppCompatActivity) {

        // A missing preference falls back to NILGIRI; a stored name matching no branch leaves the
        // activity's theme unchanged.
        val appTheme =
            SharedPreferenceHelper(activity).getString("app_theme") ?: "NILGIRI"

        when (appTheme) {
            "NILGIRI" -> {
                activity.setTheme(R.style.AppThemeNilgiri)
            }
            "UDAYAGIRI" -> {
                activity.setTheme(R.style.AppThemeUdayagiri)
            }
            "ARAVALI" -> {
                activity.setTheme(R.style.AppThemeAravali)
            }
            "SHIVALIK" -> {
                activity.setTheme(R.style.AppThemeSivalik)
            }
        }
    }
}
