package ru.valvotra.vpn.bootstrap

/**
 * Хранилище метаданных текущего `.partial`: какой URL он качал, какие
 * `expectedSha256`/`expectedSize` ожидались и сколько байт уже записано.
 */
interface PartMetaStore {
    /** Сохраняет метаданные. Возвращает `false`, если запись не удалась. */
    fun write(meta: PartMeta): Boolean

    /** Возвращает null, если метаданные отсутствуют или повреждены. */
    fun read(): PartMeta?

    fun clear()
}
