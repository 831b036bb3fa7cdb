package ru.valvotra.vpn.domain.connection

/**
 * Контракт единственной ячейки хранения bad-list: доменная логика не знает,
 * где и как строка хранится.
 */
interface BadServerCell {
    /**
     * BadServers treats a null result and a thrown exception alike, as an empty list.
     */
    fun read(): String?
    fun write(value: String)
}
