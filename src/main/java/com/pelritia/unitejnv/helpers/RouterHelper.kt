/*
 * Starts an activity by class, applying the bundle callback to the intent first and then adding
 * each data entry as a string extra, so data wins on shared keys; requestCode -1 means no result
 * is requested.
 */
package com.pelritia.unitejnv.helpers

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import java.util.HashMap

object RouterHelper {

    fun launchActivity(
        context: AppCompatActivity,
        className: Class<*>,
        finishCurrent: Boolean = false,
        requestCode: Int = -1,
        data: HashMap<String, String> = HashMap(),
        bundle: (Intent) -> Unit = {}
    ) {
        val intent = Intent(context, className)
            .also(bundle)

        data.keys.forEach {
            intent.putExtra(it, data[it])
        }

        if (requestCode != -1) {
            context.startActivityForResult(intent, requestCode)
        } else {
            context.startActivity(intent)
        }

        // The current activity finishes only after the new one has been started.
        if (finishCurrent) context.finish()
    }


}
