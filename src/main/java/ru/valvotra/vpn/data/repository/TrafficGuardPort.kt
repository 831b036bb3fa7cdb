/*
 * Builds a provider that reads the HTTP port from settings on each call.
 */
package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.handler.SettingsManager

internal fun trafficGuardPort(settings: SettingsManager): () -> Int =
    settings::getHttpPort
