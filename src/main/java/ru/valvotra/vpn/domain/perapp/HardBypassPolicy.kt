package ru.valvotra.vpn.domain.perapp

import ru.valvotra.vpn.bootstrap.Manifest

/**
 * Курируемый hard-bypass: зашитый [RuHardBypassList.PACKAGES] применяется сам, без ожидания сервера;
 * `ru_bypass` с сервера его лишь обогащает.
 *
 * Эффективная база = зашитая [baked] минус `remove`, плюс `add` с сервера, ТОЛЬКО когда сервер явно
 * задаёт `scope=all`. Иначе (или при `ru_bypass == null`) база = зашитая ровно как есть.
 */
object HardBypassPolicy {

    /** Потолок числа принимаемых `add`-записей. */
    const val MAX_ADD = 1000

    /**
     * Only this exact, case-sensitive value lets the server edit the baked set; any other scope
     * leaves the baked set exactly as it is.
     */
    const val SCOPE_ALL = "all"

    /**
     * The lookahead caps the total length at 3 to 255 characters. At least two dot-separated
     * segments are required, each starting with a letter, so "a.b" passes but "ru" and "1a.b"
     * fail. Hyphens are never accepted.
     */
    private val PACKAGE = Regex("(?=.{3,255}$)[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")

    fun isPackageName(value: String): Boolean = PACKAGE.matches(value)

    /**
     * Эффективная база hard-bypass.
     *
     * - [control] == null ИЛИ `scope != all` → зашитая [baked] ровно как есть.
     * - `scope == all`, `enabled == false` → пустое множество.
     * - `scope == all` → зашитая минус `remove`, плюс `add`, отфильтрованный по форме пакета; через `add`
     *   нельзя вывести из туннеля ни [self], ни [PerAppDefaults.ALWAYS_TUNNEL], ни то, что есть в `remove`.
     */
    fun effective(
        baked: Set<String>,
        control: ServerBypassControl?,
        self: String,
    ): Set<String> {
        // Returns a new set, so callers that modify the result never touch the caller's baked set.
        if (control == null || control.scope != SCOPE_ALL) return LinkedHashSet(baked)
        if (!control.enabled) return emptySet() // master-off: всё — через туннель
        val remove = control.remove.toHashSet()
        val out = baked.filterTo(LinkedHashSet()) { it !in remove }
        // Duplicates, and entries already in the baked set, still count toward MAX_ADD even though
        // they add nothing.
        control.add.asSequence()
            .filter { isPackageName(it) && it != self && it !in PerAppDefaults.ALWAYS_TUNNEL && it !in remove }
            .take(MAX_ADD) // потолок считается ПОСЛЕ фильтра
            .forEach { out.add(it) }
        return out
    }

    /**
     * Проецирует `ru_bypass` из манифеста на [ServerBypassControl]. При [expired] → `enabled=true` +
     * `remove=emptyList()`.
     *
     * @return `null`, когда `ru_bypass` в манифесте отсутствует; [effective] тогда держит зашитый дефолт.
     */
    fun fromNote(note: Manifest?, expired: Boolean): ServerBypassControl? {
        val ruBypass = note?.ruBypass ?: return null
        val control = ServerBypassControl(ruBypass.enabled, ruBypass.scope, ruBypass.add, ruBypass.remove)
        // An expired note cannot switch the bypass off or strip baked entries, but its scope and
        // add list still take effect.
        return if (expired) control.copy(enabled = true, remove = emptyList()) else control
    }
}
