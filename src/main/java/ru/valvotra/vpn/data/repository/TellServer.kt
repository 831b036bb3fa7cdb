/*
 * Gives VpnRepository a tellServer step that only forwards to tellLastChoice.
 */
package ru.valvotra.vpn.data.repository

internal suspend fun VpnRepository.tellServer() {
    tellLastChoice()
}
