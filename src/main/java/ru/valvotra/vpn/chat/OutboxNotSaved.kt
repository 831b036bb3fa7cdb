package ru.valvotra.vpn.chat

/**
 * Thrown when a message could not be put into the outbox.
 */
class OutboxNotSaved : Exception("Нет связи с интернетом")
