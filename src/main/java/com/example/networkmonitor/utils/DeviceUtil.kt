/*
 * Collects device facts from Android system services: a display name and a country code, and it
 * also asks for runtime permissions. Each getter tries several sources in a fixed order and stops
 * at the first one that gives a non-empty value. The object keeps no state.
 * checkAndRequestPermissions only starts the request, and the user's answer reaches the activity's
 * permission callback with request code 100.
 */
package com.example.networkmonitor.utils

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

object DeviceUtil {

    // 1. 获取手机自定义名称
    fun getAboutPhoneName(context: Context): String {
        // The name is looked up in this order: the user-set device name, then the Bluetooth name
        // setting, then the Bluetooth adapter, and finally Build.MODEL.
        var name = Settings.Global.getString(context.contentResolver, "device_name")
        if (name.isNullOrEmpty()) {
            name = Settings.Secure.getString(context.contentResolver, "bluetooth_name")
        }
        if (name.isNullOrEmpty()) {
            // Any exception from reading the adapter is ignored, and the lookup falls through to
            // the model name.
            try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = bluetoothManager.adapter
                name = adapter?.name
            } catch (e: Exception) {}
        }
        if (name.isNullOrEmpty()) {
            name = Build.MODEL
        }
        return name
    }

    // 2. 获取设备的国家代码 (比如 "CN", "US", "JP")
    fun getDeviceCountryCode(context: Context): String {
        var countryCode: String? = null

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephonyManager != null) {
            // The country is looked up in this order: the network the phone is registered on, then
            // the SIM, then the default locale. Values are upper-cased, so "cn" becomes "CN".
            countryCode = telephonyManager.networkCountryIso?.uppercase()
            if (countryCode.isNullOrEmpty()) {
                countryCode = telephonyManager.simCountryIso?.uppercase()
            }
        }

        if (countryCode.isNullOrEmpty()) {
            countryCode = Locale.getDefault().country.uppercase()
        }

        return countryCode ?: "CN" // 默认返回 CN
    }

    // 3. 权限检查与请求
    fun checkAndRequestPermissions(activity: Activity) {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
        )
        val permissionToRequest = ArrayList<String>()
        for (permission in permissions) {
            // Only permissions not yet granted are collected, so when both are already held no
            // request is made.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionToRequest.add(permission)
            }
        }
        if (permissionToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionToRequest.toTypedArray(), 100)
        }
    }
}
