package ru.valvotra.vpn.domain.perapp

object PerAppSeedMigration {

    const val CURRENT_VERSION = 2

    /**
     * При апгрейде с v1 снимает из сета пакеты устаревшего v1 SEED.
     * Пакеты, которых нет в v1 SEED, сохраняются.
     */
    fun migrate(current: Set<String>, fromVersion: Int): Set<String> {
        // Already current or newer: returned as a copy, untouched. Any older version drops every
        // SEED_V1 package.
        if (fromVersion >= CURRENT_VERSION) return LinkedHashSet(current)
        return current.filterNotTo(LinkedHashSet()) { it in PerAppDefaults.SEED_V1 }
    }
}
