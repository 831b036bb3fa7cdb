package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/** Число непрочитанных ответов поддержки. */
@Serializable
data class SupportUnreadResponse(val unread: Int = 0)
