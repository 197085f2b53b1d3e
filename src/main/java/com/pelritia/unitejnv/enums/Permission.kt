/*
 * Wraps four Android Manifest permission strings; each entry's permission field holds the platform
 * constant of the same name.
 */
package com.pelritia.unitejnv.enums

import android.Manifest

enum class Permission(val permission: String){
    INTERNET(Manifest.permission.INTERNET),
    CAMERA(Manifest.permission.CAMERA),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE)
}
