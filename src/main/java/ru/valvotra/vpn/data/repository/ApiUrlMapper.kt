/*
 * Exposes resolver.apiUrl as a function turning a URL string into a nullable HttpUrl.
 */
package ru.valvotra.vpn.data.repository

import okhttp3.HttpUrl
import ru.valvotra.vpn.domain.dr.DrEndpointResolver

internal class ApiUrlMapper(private val resolver: DrEndpointResolver) : (String) -> HttpUrl? {
    override fun invoke(url: String): HttpUrl? = resolver.apiUrl(url)
}
