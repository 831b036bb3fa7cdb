/*
 * Holds one app's label, package, icon, system flag and a mutable Int selection state.
 */
package ru.valvotra.vpn.dto

import android.graphics.drawable.Drawable

data class AppInfo(val appName: String,
                   val packageName: String,
                   val appIcon: Drawable,
                   val isSystemApp: Boolean,
                   var isSelected: Int)
