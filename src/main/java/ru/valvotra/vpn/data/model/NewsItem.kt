package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Новость; priority "important" показывается отдельным окном. */
@Serializable
data class NewsItem(
    val id: Int = 0,
    val title: String = "",
    val content: String = "",
    val priority: String = "normal",
    @SerialName("created_at") val createdAt: String = "",
)
