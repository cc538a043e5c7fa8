/*
 * Holds two checks made before network work. askPerm requests whichever of the two network
 * permissions are not granted yet, and isInternetAvailable reads the active network from
 * ConnectivityManager.
 */
package com.privozo.ineo.release

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Helper {
    private val permissions =
        arrayOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    /** Asks for the permissions the app needs that are not granted yet. */
    fun askPerm(activity: Activity) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            // Request code 1 is the value onRequestPermissionsResult receives back, and nothing is
            // requested when the filtered list is empty.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
        }
    }

    /** Tells whether the device has a connected network. */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network, activeNetworkInfo is null, and the ?. together with ==
        // true turns that into false.
        return connectivity.activeNetworkInfo?.isConnected == true
    }
}
