package ru.valvotra.vpn.domain.perapp

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import ru.valvotra.vpn.bootstrap.BootstrapConfig
import ru.valvotra.vpn.bootstrap.Freshness
import ru.valvotra.vpn.bootstrap.ManifestCache
import ru.valvotra.vpn.bootstrap.ManifestVerifier
import ru.valvotra.vpn.handler.MmkvManager

/**
 * The hard lock's data sources — the single place its consumers (seed
 * migration, the lock-plan builder, start-time diagnostics) read them from.
 */
object PerAppLockSource {
    const val TAG = "HARD_LOCK"

    /**
     * Last known OS always-on lockdown state, as set by callers. [lockdownNow]
     * also consults `Settings.Secure` when this is false.
     */
    @Volatile
    var lastLockdown: Boolean = false

    /**
     * Server-controlled bypass control, derived from the cached signed
     * manifest. `null` when the cache can't be read — the baked list alone
     * then applies.
     */
    fun serverControl(): ServerBypassControl? = try {
        val valid = ManifestCache(ManifestVerifier(BootstrapConfig.MANIFEST_PUBKEYS)).read()
        HardBypassPolicy.fromNote(
            note = valid?.manifest,
            expired = valid?.freshness == Freshness.HARD_EXPIRED,
        )
    } catch (e: Exception) {
        // A corrupt cache file is no reason to crash the tunnel; the baked
        // list alone then applies.
        Log.w(TAG, "signed note unreadable — baked list", e)
        null
    }

    /** The effective hard core from the baked list and the server controls. */
    fun hardCore(self: String): Set<String> {
        val server = serverControl()
        val effective = HardBypassPolicy.effective(PerAppDefaults.HARD_BYPASS, server, self)
        Log.i(TAG, "core=${effective.size} baked=${PerAppDefaults.HARD_BYPASS.size} " +
            "server=${server?.let { "enabled=${it.enabled} scope=${it.scope} +${it.add.size} -${it.remove.size}" } ?: "none"}")
        return effective
    }

    /**
     * Every installed package. `null` when the query throws: the lock then
     * applies blind, and the failure is logged.
     */
    fun installedAll(pm: PackageManager): Set<String>? = try {
        pm.getInstalledApplications(0).mapTo(mutableSetOf()) { it.packageName }
    } catch (e: Exception) {
        Log.e(TAG, "installed packages query failed — the lock applies blind", e)
        null
    }

    /** True when [lastLockdown] is set or the OS reports always-on lockdown for this app. */
    fun lockdownNow(context: Context): Boolean = lastLockdown || lockdownFromSettings(context)

    /** Raw settings read; false on any failure or when another app is the always-on VPN. */
    fun lockdownFromSettings(context: Context): Boolean = try {
        val cr = context.contentResolver
        val alwaysOnPkg = Settings.Secure.getString(cr, "always_on_vpn_app")
        // A null setting never equals the package name, so no always-on app reads as no lockdown.
        if (alwaysOnPkg == context.packageName) {
            Settings.Secure.getInt(cr, "always_on_vpn_lockdown", 0) == 1
        } else false
    } catch (t: Throwable) { false }

    /**
     * The stored bypass set. A seeded set stamped with a seed version older
     * than 2 is migrated, written back and stamped with version 2.
     */
    fun bypassSet(): Set<String> {
        val stored = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") ?: emptySet()
        val seeded = MmkvManager.decodeSettingsBool("pref_per_app_seeded")
        // An unseeded set is the user's own choice and is returned without migration.
        if (!seeded) return LinkedHashSet(stored)
        val seedVer = MmkvManager.decodeSettingsInt("pref_per_app_seed_version", 0)
        // Version 2 is the stamp [markSeeded] also writes, so a set it seeded never migrates; the
        // stored set is returned as a fresh copy.
        if (seedVer >= 2) return LinkedHashSet(stored)
        val migrated = PerAppSeedMigration.migrate(
            current = stored,
            fromVersion = seedVer,
        )
        // The set is written before the version stamp. If the process dies between the two writes,
        // the old version remains and the next read migrates the already-migrated set again.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", LinkedHashSet(migrated))
        MmkvManager.encodeSettings("pref_per_app_seed_version", 2)
        Log.i(TAG, "seed v$seedVer→v2 " +
            "-${stored.size - migrated.size} kept=${migrated.size}")
        return migrated
    }

    /**
     * [installedLaunchable] is lazy: it is only invoked when the routing mode
     * isn't global.
     */
    fun currentPlan(
        context: Context,
        lockdownActive: Boolean,
        installedLaunchable: () -> Set<String>,
    ): LockPlan {
        // An unset mode falls back to "white_russia".
        val mode = MmkvManager.decodeSettingsString("pref_routing_mode") ?: "white_russia"
        // Both the seeded flag and the per-app toggle must be true.
        val seeded = MmkvManager.decodeSettingsBool("pref_per_app_seeded") &&
            MmkvManager.decodeSettingsBool("pref_per_app_proxy")
        val bypass = bypassSet()
        val hard = hardCore("ru.valvotra.vpn")
        val plan = PerAppRoutingPolicy.resolveTunnelPlan(
            routingMode = mode, perAppProxyEnabled = seeded, bypassSet = bypass,
            installedLaunchable = if (mode == "global") emptySet() else installedLaunchable(),
            selfPackage = "ru.valvotra.vpn",
            hardCore = hard, installedAll = installedAll(context.packageManager),
            lockdownActive = lockdownActive,
        )
        return LockPlan(plan, bypass, hard)
    }

    /**
     * Start-time diagnostic: runs any pending seed migration and logs the
     * hard core size and how many installed packages it locks (-1 when the
     * installed list is unavailable).
     */
    fun atStart(context: Context) {
        bypassSet()
        val hard = hardCore("ru.valvotra.vpn")
        val all = installedAll(context.packageManager)
        // -1 marks an unavailable installed list, unlike 0, which means none is locked.
        Log.i(TAG, "start core=${hard.size} locked_installed=${all?.count { it in hard } ?: -1}")
    }

    data class LockPlan(val plan: TunnelPlan, val bypassSet: Set<String>, val hardCore: Set<String>)

    /** Persist "this seed needn't run again". */
    fun markSeeded() {
        /**
         * The version is written before the flag, so a set read as seeded by [bypassSet] through
         * this path already carries version 2.
         */
        MmkvManager.encodeSettings("pref_per_app_seed_version", 2)
        MmkvManager.encodeSettings("pref_per_app_seeded", true)
    }
}
