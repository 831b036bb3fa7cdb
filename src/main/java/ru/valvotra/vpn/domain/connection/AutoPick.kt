package ru.valvotra.vpn.domain.connection

/**
 * Упорядоченные попытки AUTO: текущая нода → recommended → по load ↑ →
 * коды из [noteWeights] с положительным весом по весу ↓. Ноды из [bad] в
 * попытки не попадают; текущая нода идёт первой, только если она есть среди
 * не-bad серверов снимка. Повторы отбрасываются.
 */
object AutoPick {

    fun order(
        snapshot: AutoSnapshot?,
        bad: Set<String>,
        noteWeights: List<Pair<String, Double>>,
    ): List<String> {
        // LinkedHashSet keeps each code at its first position, so later repeats never reorder
        // earlier attempts.
        val attempts = LinkedHashSet<String>()
        val servers = snapshot?.servers.orEmpty()
            .filter { it.code !in bad }

        snapshot?.current?.let { current ->
            if (servers.any { it.code == current }) attempts.add(current)
        }
        servers.filter { it.recommended }.forEach { attempts.add(it.code) }
        // sortedBy is stable, so servers with equal load keep snapshot order.
        servers.sortedBy { it.load }.forEach { attempts.add(it.code) }
        // Note codes are not checked against the snapshot, so absent nodes can still be tried.
        // Zero or negative weights are dropped.
        noteWeights.filter { it.second > 0 && it.first !in bad }
            .sortedByDescending { it.second }
            .forEach { attempts.add(it.first) }
        return attempts.toList()
    }
}
