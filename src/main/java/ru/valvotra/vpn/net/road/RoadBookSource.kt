package ru.valvotra.vpn.net.road

import ru.valvotra.vpn.bootstrap.Manifest

/**
 * Сборка [RoadBook] из подписанного и вшитого манифестов. Собранную доску кэшируем по
 * *идентичности* манифестов: новая доска строится, только когда меняется хотя бы один из них.
 */
class RoadBookSource(
    private val signed: () -> Manifest?,
    private val baked: () -> Manifest?,
) : () -> RoadBook {

    @Volatile
    private var built: Built? = null

    override operator fun invoke(): RoadBook {
        val s = signed()
        val b = baked()
        val cached = built
        // The check uses reference identity (===), so a manifest equal to the cached one but a new
        // object still rebuilds the book.
        if (cached != null && cached.signed === s && cached.baked === b) return cached.book

        // There is no lock, so two threads may both build a book. The last write wins, and each
        // caller still gets a complete book.
        val book = RoadBook.from(s, b)
        built = Built(s, b, book)
        return book
    }

    private class Built(val signed: Manifest?, val baked: Manifest?, val book: RoadBook)
}
