package com.example.networkmonitor.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: an AppCompatActivity, for SwitchCompat, AppCompat dialogs and the Material theme.
 */
open class BaseActivity : AppCompatActivity()
