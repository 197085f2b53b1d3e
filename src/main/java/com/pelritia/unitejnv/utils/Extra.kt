/*
 * General helpers for views, files and the network: walking a context's wrapper chain to its
 * activity, toggling visibility, checking that a file exists, formatting byte counts, and checking
 * for an active connection over Wi-Fi, cellular or Ethernet. On API 23 and up the check uses
 * NetworkCapabilities; below that it uses the older NetworkInfo type.
 */
package com.pelritia.unitejnv.utils

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

/**
 * Recurses through each ContextWrapper's base context until an AppCompatActivity appears; null, or
 * a chain that ends without one, yields null.
 */
fun scanForActivity(context: Context?): AppCompatActivity? {
    return when (context) {
        is AppCompatActivity -> {
            context
        }
        is ContextWrapper -> {
            scanForActivity(context.baseContext)
        }
        else -> {
            null
        }
    }
}

/**
 * hide accepts and skips null views, while show requires non-null views.
 */
fun hide(vararg views: View?){
    for(v in views) v?.visibility = View.GONE
}

fun show(vararg views: View){
    for(v in views) v.visibility = View.VISIBLE
}

fun checkFileExists(path: String): Boolean = File(path).exists()

fun getFileSize(size: Long): String {

    if (size <= 0) return "0"

    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // digitGroups is the base-1024 exponent; e.g. 1536 gives log10(1536)/log10(1024) ≈ 1.06,
    // truncated to 1, so 1536/1024 = 1.5 and the result is "1.5 KB".
    val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(
        size / 1024.0.pow(digitGroups.toDouble())
    ) + " " + units[digitGroups]
}

fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(AppCompatActivity.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Null capabilities return false; a network with none of the three transports falls through to
    // the final false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val connection = connectivityManager.activeNetwork ?: return false
        val result =
            connectivityManager.getNetworkCapabilities(connection)
        if (result != null) {
            if (result.hasTransport(TRANSPORT_WIFI)) return true
            if (result.hasTransport(TRANSPORT_CELLULAR)) return true
            if (result.hasTransport(TRANSPORT_ETHERNET)) return true
        } else return false
    } else {
        val connection = connectivityManager.activeNetworkInfo
            ?: // not connected
            return false
        if (connection.type == TYPE_WIFI) return true
        if (connection.type == TYPE_MOBILE) return true
        if (connection.type == TYPE_ETHERNET) return true
    }
    return false
}
