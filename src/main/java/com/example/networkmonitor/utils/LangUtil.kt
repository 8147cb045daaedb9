package com.example.networkmonitor.utils

import android.content.Context

/**
 * Returns the given strings based on app language setting.
 *   ctx.t("中文", "English") -> one of the two depending on PreferenceHelper.isEnglish
 * Use at render/get time (not at field initialization) so it reflects language switches.
 */
fun Context.t(zh: String, en: String): String =
    if (PreferenceHelper(this).isEnglish) en else zh
