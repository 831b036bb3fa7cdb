/*
 * Forwards a body to repository.importBody and returns its Boolean unchanged.
 */
package ru.valvotra.vpn.data.repository

internal class ResolutionImporter(private val repository: VpnRepository) {
    suspend operator fun invoke(body: String): Boolean = repository.importBody(body)
}
