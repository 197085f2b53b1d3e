/*
 * Maps each Permission to a preference name and prompt text, and drives the runtime request flow.
 * checkForPermission returns true at once below Android M or when hasPermission already sees the
 * grant. Otherwise it shows a confirmation that either asks again or sends the user to the app's
 * system settings page, and it returns false, so the caller must retry later. A per-permission
 * flag in the "permissions_editor" preferences records whether the first request has been made.
 */
package com.pelritia.unitejnv.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.pelritia.unitejnv.enums.Permission
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.utils.LOG

/**
 * Returns the name used in preference keys for the given {@link Permission}.
 */
fun permissionName(permission: Permission): String {
    // The when has no else, so adding a Permission value stops this compiling until a branch is
    // added; the result forms keys such as "camera_ask_permission_first_time".
    return when (permission) {
        Permission.WRITE_EXTERNAL_STORAGE -> "write_storage"
        Permission.READ_EXTERNAL_STORAGE -> "read_storage"
        Permission.INTERNET -> "internet"
        Permission.CAMERA -> "camera"
    }
}

/**
 * Returns the confirmation text shown for the given {@link Permission}.
 */
fun permissionConfirmationText(permission: Permission): String {
    return when (permission) {
        Permission.WRITE_EXTERNAL_STORAGE -> "Write Storage permission required"
        Permission.READ_EXTERNAL_STORAGE -> "Read Storage permission required"
        Permission.INTERNET -> "Internet permission required"
        Permission.CAMERA -> "Camera permission required"
    }
}

/**
 * Function to check if app has requested permission.
 */
fun hasPermission(context: AppCompatActivity, permission: Permission): Boolean = ContextCompat.checkSelfPermission(context, permission.permission) == PackageManager.PERMISSION_GRANTED

/**
 * Request for passed {@link Permission}.
 */
fun checkForPermission(context: AppCompatActivity, permission: Permission): Boolean {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(context, permission)) {
        // Android returns true here when the user denied before without choosing not to be asked
        // again, so a fresh request can still show the system dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission.permission)) {
            try {
                showConfirmation(context, "Please grant permission and try again") {
                    context.requestPermissions(arrayOf(permission.permission), 1)
                }
            } catch (ex: Exception) {
                showConfirmation(context, permissionConfirmationText(permission)) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
        } else {
            val preferences = context.getSharedPreferences("permissions_editor", Context.MODE_PRIVATE)
            // The flag defaults to true, so the first call for a permission takes this branch. The
            // flag is written false after showConfirmation returns, not inside its callback, so
            // later calls without a rationale go to the settings prompt.
            if (preferences.getBoolean("${permissionName(permission)}_ask_permission_first_time", true)) {
                try {
                    showConfirmation(context, "Please grant permission and try again") {
                        ActivityCompat.requestPermissions(context, arrayOf(permission.permission), 1)
                    }
                } catch (ex: Exception) {
                }
                val editor = preferences.edit()
                editor.putBoolean("${permissionName(permission)}_ask_permission_first_time", false)
                editor.apply()
            } else {
                LOG("permission_access permission not available notify user")
                showConfirmation(context, permissionConfirmationText(permission)) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
        }
        // False means the permission is not held yet; the outcome arrives later through request
        // code 1 or from the settings screen.
        return false
    } else {
        return true
    }
}
