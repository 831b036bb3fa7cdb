package ru.valvotra.vpn.extension

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * Registers a receiver for package installs, updates and uninstalls and hands each one to
 * [onChange] as (package, removed). An update reports once, as not removed; the remove/add pair
 * around it is skipped. The caller unregisters the returned receiver.
 */
fun listenForPackageChangesDetailed(
    context: Context,
    onChange: (pkg: String, removed: Boolean) -> Unit,
): BroadcastReceiver {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pkg = intent.data?.schemeSpecificPart ?: return
            val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            when (intent.action) {
                Intent.ACTION_PACKAGE_REPLACED -> onChange(pkg, false)
                Intent.ACTION_PACKAGE_ADDED -> if (!replacing) onChange(pkg, false)
                Intent.ACTION_PACKAGE_REMOVED -> if (!replacing) onChange(pkg, true)
            }
        }
    }
    val filter = IntentFilter().apply {
        addAction(Intent.ACTION_PACKAGE_ADDED)
        addAction(Intent.ACTION_PACKAGE_REPLACED)
        addAction(Intent.ACTION_PACKAGE_REMOVED)
        addDataScheme("package")
    }
    ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    return receiver
}
