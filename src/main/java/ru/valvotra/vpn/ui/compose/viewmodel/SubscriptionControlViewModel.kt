package ru.valvotra.vpn.ui.compose.viewmodel

private const val GIFT_DONE = "Отвязано — место освобождено."

private const val GIFT_NO_ANSWER = "Ответ не пришёл — список обновлён."

/**
 * These two are snake_case codes, unlike the Russian user messages around them.
 */
private const val GIFT_MANUAL_REVIEW = "manual_review"

private const val GIFT_PREVIEW_CHANGED = "preview_changed"

private const val SEATS_NOT_REFRESHED = "Не удалось обновить места — попробуем ещё раз сами"

private const val SEATS_RETRY_CAP = 20

private const val SEATS_REFRESHING = "Обновляем места…"

/** Загрузка пришла из кэша, а не от сервера. */
const val CACHED_LOAD = -1
