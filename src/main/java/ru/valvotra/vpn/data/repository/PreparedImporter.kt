/*
 * Passes a body to repository.importBody, returning its Boolean result unchanged.
 */
package ru.valvotra.vpn.data.repository

internal class PreparedImporter(private val repository: VpnRepository) {
    suspend operator fun invoke(body: String): Boolean = repository.importBody(body)
}
