/*
 * Suspends until repository.coreUps emits a value that is after the stored up, then returns that
 * value.
 */
package ru.valvotra.vpn.data.repository

import kotlinx.coroutines.flow.first
import ru.valvotra.vpn.domain.connection.CoreUps

internal class RedialLookup(private val repository: VpnRepository, private val up: CoreUps) {
    suspend operator fun invoke(): CoreUps = repository.coreUps.first { it.after(up) }
}
