/*
 * Holds pure routing decisions for per-app VPN: it edits a set of bypassed packages, works out how
 * each UI row shows, and filters and sorts the app list. It also builds a tunnel plan and turns it
 * into allow or disallow calls. Data flows one way: resolveTunnelPlan builds a TunnelPlan from
 * settings and package sets, l1Program turns it into an L1Program, and executeL1 runs that through
 * caller-supplied callbacks. decideApply compares the previous and new plans to choose what to
 * reapply. No function keeps state; each returns new values.
 */
package ru.valvotra.vpn.domain.perapp

import java.util.Locale

object PerAppRoutingPolicy {

    data class GlobalToggle(
        val perAppProxyEnabled: Boolean,
        val bypassApps: Boolean
    )

    /** Глобальный тумблер = «весь трафик через туннель». */
    fun globalToggle(isGlobal: Boolean): GlobalToggle =
        if (isGlobal) GlobalToggle(false, true) else GlobalToggle(true, true)

    /**
     * Переключение per-app.
     * [hardCore] — пакеты, которые переключением не меняются; для них set возвращается без изменений.
     */
    fun applyToggle(
        current: Set<String>,
        packageName: String,
        throughVpn: Boolean,
        hardCore: Set<String> = emptySet()
    ): Set<String> {
        val next = current.toMutableSet()

        /**
         * A hard-core package keeps its current state, but the caller still gets a fresh copy
         * rather than the set it passed in.
         */
        if (packageName in hardCore) return next
        /**
         * The set holds bypassed packages, so routing through the tunnel means removing the
         * package; removing an absent one or adding a present one leaves the set unchanged.
         */
        if (throughVpn) {
            next.remove(packageName)
        } else {
            next.add(packageName)
        }

        return next
    }

    fun isThroughVpn(packageName: String, bypassSet: Set<String>): Boolean =
        packageName !in bypassSet

    data class RowDisplay(
        val throughVpn: Boolean,
        val interactive: Boolean,
        val hardLocked: Boolean = false
    )

    /** Три состояния строки UI: жёсткое ядро, глобальный режим, обычный per-app. */
    fun rowDisplay(
        isGlobal: Boolean,
        savedThroughVpn: Boolean,
        isHard: Boolean
    ): RowDisplay = when {
        /**
         * The hard check comes first, so a hard-core row stays locked and shows its saved value
         * even in global mode; only non-hard rows in global mode are forced to show through-VPN.
         */
        isHard -> RowDisplay(savedThroughVpn, interactive = false, hardLocked = true)
        isGlobal -> RowDisplay(true, interactive = false)
        else -> RowDisplay(savedThroughVpn, interactive = true)
    }

    /** Поиск по названию и имени пакета без учёта регистра. */
    fun filter(entries: List<Entry>, query: String): List<Entry> {
        // A blank or whitespace-only query returns the list unfiltered, which is why isEmptyState
        // also requires a non-blank query.
        val q = query.trim()
        if (q.isEmpty()) return entries
        val ql = q.lowercase(Locale.ROOT)
        return entries.filter {
            it.label.lowercase(Locale.ROOT).contains(ql) ||
                it.packageName.lowercase(Locale.ROOT).contains(ql)
        }
    }

    data class Entry(
        val packageName: String,
        val label: String,
        val throughVpn: Boolean,
        val vpnRequired: Boolean
    )

    /** Пустое состояние: по непустому запросу ничего не найдено. */
    fun isEmptyState(filtered: List<Entry>, query: String): Boolean =
        filtered.isEmpty() && query.trim().isNotEmpty()

    /**
     * Сортировка списка приложений.
     *   tier 0 — [Entry.vpnRequired].
     *   tier 1 — пакет в [bypassSeed].
     *   tier 2 — всё остальное.
     * Внутри каждого tier — по label, затем по package.
     */
    fun sortForDisplay(entries: List<Entry>, bypassSeed: Set<String>): List<Entry> =
        entries.sortedWith(
            compareBy<Entry> { entry ->
                when {
                    // vpnRequired is checked first, so an entry that is also in bypassSeed still
                    // lands in tier 0.
                    entry.vpnRequired -> 0
                    entry.packageName in bypassSeed -> 1
                    else -> 2
                }
            }
                .thenBy { it.label.lowercase(Locale.ROOT) }
                .thenBy { it.packageName }
        )

    /**
     * Чистый план выбора режима туннеля: только входы → [TunnelPlan].
     * При lockdown жёсткое ядро не учитывается.
     */
    fun resolveTunnelPlan(
        routingMode: String,
        perAppProxyEnabled: Boolean,
        bypassSet: Set<String>,
        installedLaunchable: Set<String>,
        selfPackage: String,
        hardCore: Set<String>,
        installedAll: Set<String>?,
        lockdownActive: Boolean
    ): TunnelPlan {
        // Under lockdown the hard core is dropped entirely, so those packages become ordinary
        // candidates below and are not reported as hard bypass.
        val effectiveHardCore = if (lockdownActive) emptySet() else hardCore
        // A null installedAll keeps every effective hard-core package; otherwise packages not in
        // installedAll are filtered out.
        val hardVisible = if (installedAll == null) {
            effectiveHardCore.toMutableSet()
        } else {
            effectiveHardCore.filterTo(mutableSetOf()) { it in installedAll }
        }
        val strip = !lockdownActive

        if (routingMode == "global") {
            return TunnelPlan(PerAppMode.GLOBAL_FULL, emptySet(), strip, hardVisible)
        }

        // Example: launchable {self, a, b, c}, bypass {b} and hard core {c} give candidates {a}.
        val candidates = installedLaunchable.filterTo(mutableSetOf()) { pkg ->
            pkg != selfPackage && pkg !in bypassSet && pkg !in effectiveHardCore
        }
        // If per-app is enabled but no candidate is left, the plan falls through to the legacy
        // denylist instead of an empty allowlist.
        val usePerAppProxy = perAppProxyEnabled && candidates.isNotEmpty()
        if (usePerAppProxy) {
            return TunnelPlan(PerAppMode.PERAPP_ALLOWLIST, candidates, strip, hardVisible)
        }
        return TunnelPlan(PerAppMode.LEGACY_DENYLIST, emptySet(), false, hardVisible)
    }

    fun l1Program(
        plan: TunnelPlan,
        bypassSet: Set<String>,
        bypassSelf: Boolean,
        self: String
    ): L1Program =
        when (plan.mode) {
            // Global mode disallows only the own package plus visible hard-core packages, so
            // everything else goes through the tunnel.
            PerAppMode.GLOBAL_FULL -> L1Program(
                kind = L1Kind.DISALLOW,
                packages = linkedSetOf(self) + plan.hardBypass,
                fallbackDisallow = emptySet()
            )
            // fallbackDisallow carries the global-style list, which executeL1 uses if no allow
            // call succeeds.
            PerAppMode.PERAPP_ALLOWLIST -> L1Program(
                kind = L1Kind.ALLOW,
                packages = LinkedHashSet(plan.inTunApps),
                fallbackDisallow = linkedSetOf(self) + plan.hardBypass
            )
            PerAppMode.LEGACY_DENYLIST -> L1Program(
                kind = L1Kind.DISALLOW,
                packages = LinkedHashSet<String>().apply {
                    addAll(bypassSet)
                    addAll(plan.hardBypass)
                    // Example: an empty bypass set, no hard bypass and bypassSelf false leave the
                    // set empty, and ifEmpty then disallows self anyway, so this list is never
                    // empty.
                    if (bypassSelf) add(self) else remove(self)
                }.ifEmpty { linkedSetOf(self) },
                fallbackDisallow = emptySet()
            )
        }

    private inline fun executeL1Run(
        packages: Set<String>,
        action: (String) -> Unit
    ): Pair<Set<String>, Set<String>> {
        val applied = LinkedHashSet<String>()
        val failed = LinkedHashSet<String>()
        // Each package is tried on its own: an Exception from one puts it in failed and the loop
        // continues, and both returned sets keep input order.
        for (pkg in packages) {
            try {
                action(pkg)
                applied.add(pkg)
            } catch (_: Exception) {
                failed.add(pkg)
            }
        }
        return applied to failed
    }

    fun executeL1(
        program: L1Program,
        allow: (String) -> Unit,
        disallow: (String) -> Unit
    ): L1Result =
        when (program.kind) {
            L1Kind.DISALLOW -> executeL1Run(program.packages, disallow).let { (applied, failed) ->
                L1Result(applied, failed, usedFallback = false)
            }
            L1Kind.ALLOW -> {
                val (allowApplied, allowFailed) = executeL1Run(program.packages, allow)
                // The fallback runs only when not a single allow call succeeded. Example: allow
                // throws for both of {a, b} with fallbackDisallow {self}; this gives applied
                // {self}, failed {a, b} plus any fallback failures, and usedFallback true.
                if (allowApplied.isEmpty() && program.fallbackDisallow.isNotEmpty()) {
                    val (fallbackApplied, fallbackFailed) =
                        executeL1Run(program.fallbackDisallow, disallow)
                    L1Result(
                        applied = fallbackApplied,
                        failed = allowFailed + fallbackFailed,
                        usedFallback = true
                    )
                } else {
                    L1Result(allowApplied, allowFailed, usedFallback = false)
                }
            }
        }

    fun decideApply(old: TunnelPlan?, new: TunnelPlan): ApplyDecision {
        if (old == null) {
            return ApplyDecision(ApplyKind.L1_AND_L2, needsReestablish = true, needsXrayRestart = true)
        }
        // Any difference in mode, tunnelled apps or hard bypass counts as a per-app change;
        // stripRuDirect is compared separately.
        val perAppChanged = old.mode != new.mode ||
            old.inTunApps != new.inTunApps ||
            old.hardBypass != new.hardBypass
        val strategyChanged = old.stripRuDirect != new.stripRuDirect

        return when {
            !perAppChanged && !strategyChanged -> ApplyDecision(
                kind = ApplyKind.NONE,
                needsReestablish = false,
                needsXrayRestart = false
            )
            // A strategy change outranks a per-app change and forces L1_AND_L2 with both flags
            // set; a per-app-only change re-establishes without needsXrayRestart.
            strategyChanged -> ApplyDecision(
                kind = ApplyKind.L1_AND_L2,
                needsReestablish = true,
                needsXrayRestart = true
            )
            else -> ApplyDecision(
                kind = ApplyKind.L1_ONLY,
                needsReestablish = true,
                needsXrayRestart = false
            )
        }
    }

    /** Строка жёсткого ядра при lockdown — через VPN. */
    fun hardRowThroughVpn(lockdownActive: Boolean): Boolean = lockdownActive
}
