/*
 * Builds the JSON consent record sent when the user accepts the in-app terms. It reads the grant
 * state of camera, coarse location and contacts permissions at call time and adds device and OS
 * details. The record is a snapshot, so calling it before and after the permission dialogs gives
 * different results.
 */
package com.garvevan.services.feature.auth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import org.json.JSONObject

object AccountPermissionPolicy {
    const val VERSION="account-capture-v3"
    /**
     * Only these two permissions are listed here, while payload also reports the contacts grant.
     */
    val permissions=arrayOf(android.Manifest.permission.CAMERA,android.Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * True only when the permission is currently granted. A permission that was denied or never
     * asked reads as false.
     */
    private fun granted(context:Context,permission:String)=ContextCompat.checkSelfPermission(context,permission)==PackageManager.PERMISSION_GRANTED

    /**
     * "accepted" is always true. The version defaults to VERSION unless the caller passes another
     * tag.
     */
    fun payload(context: Context, version: String = VERSION) = JSONObject()
        .put("accepted", true)
        .put("version", version)
        .put("permissions", JSONObject()
            .put("camera", granted(context, android.Manifest.permission.CAMERA))
            .put("location", granted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            .put("contacts", granted(context, android.Manifest.permission.READ_CONTACTS)))
        .put("device", JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("os_version", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("app_version", "8.76.59"))
    /**
     * The Arabic consent wording shown to the user alongside this policy.
     */
    const val TEXT="أوافق على شروط استخدام التطبيق ومعالجة البيانات، الحالية والمستقبلية. يتوجب القبول لإكمال استخدام التطبيق."
}
