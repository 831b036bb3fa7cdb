/*
 * Tests whether a given CoreUps value is after the stored one.
 */
package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.domain.connection.CoreUps

internal class RedialMatcher(private val up: CoreUps) {
    suspend operator fun invoke(ups: CoreUps): Boolean = ups.after(up)
}
