package ru.valvotra.vpn.chat

/**
 * Отправка одной записи исходящей очереди с результатом доставки.
 */
interface ChatSender {
    /**
     * Handles one entry per call; the outcome tells the caller what happened.
     */
    suspend fun send(entry: OutboxEntry): SendOutcome
}
