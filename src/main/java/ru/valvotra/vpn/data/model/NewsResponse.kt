/*
 * Decodes a news payload; a missing news key yields an empty list.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NewsResponse(val news: List<NewsItem> = emptyList())
