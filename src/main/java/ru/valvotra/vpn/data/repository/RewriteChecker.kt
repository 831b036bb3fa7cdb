/*
 * Exposes resolver.isRewritable as a function from a body string to Boolean.
 */
package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.domain.dr.DrEndpointResolver

internal class RewriteChecker(private val resolver: DrEndpointResolver) : (String) -> Boolean {
    override fun invoke(body: String): Boolean = resolver.isRewritable(body)
}
