package ru.valvotra.vpn.ui.compose.subscription

/** Бренд, после которого может стоять название линейки [GALAXY]. */
private const val GALAXY_BRAND = "Samsung"

/** Название линейки, которое убирается при сокращении заголовка. */
private const val GALAXY = "Galaxy"

/** Сетевые хвосты, которые отрезаются с конца названия модели. */
private val NET_TAIL = setOf("5G", "4G", "LTE")

private val SPACES = Regex("\\s+")

/**
 * Варианты заголовка от полного к короткому, без повторов. Первым всегда идёт
 * полный заголовок; если названия модели нет, он единственный.
 */
fun titleSteps(appName: String?, modelName: String?, model: String?): List<String> {
    val full = programTitle(appName, modelName, model)
    val raw = (modelName?.trim()?.takeIf(String::isNotEmpty)
        ?: model?.trim()?.takeIf(String::isNotEmpty))
        ?.split(SPACES)
        ?: return listOf(full)
    val noGalaxy = dropGalaxy(raw)
    // Example: Samsung Galaxy S23 5G gives Samsung S23 5G, then Samsung S23. A step equal to the
    // unchanged words is dropped.
    val shortened = listOf(noGalaxy, dropNetTail(noGalaxy))
        .filter { it != raw }
        .map { programTitle(appName, it.joinToString(" "), null) }
    return (listOf(full) + shortened).distinct()
}

/** `Samsung Galaxy X …` → `Samsung X …`: убирает линейку после бренда, если за ней есть ещё слово. */
private fun dropGalaxy(words: List<String>): List<String> {
    // The range ends at size - 3, so another word always follows Galaxy. With fewer than three
    // words the range is empty and the words come back unchanged. Only the first match is removed.
    val at = (0..words.size - 3).firstOrNull { i ->
        words[i].equals(GALAXY_BRAND, true) && words[i + 1].equals(GALAXY, true)
    } ?: return words
    return words.filterIndexed { i, _ -> i != at + 1 }
}

/**
 * Requires two words, so a name that is only 5G is never emptied.
 */
private fun dropNetTail(words: List<String>): List<String> =
    if (words.size >= 2 && NET_TAIL.any { it.equals(words.last(), true) }) words.dropLast(1) else words

/**
 * Для каждого ряда — на сколько шагов можно сократить заголовок, пока
 * следующий шаг не совпадёт с каким-либо шагом рядов с другим полным
 * заголовком.
 */
fun safeDepth(rows: List<List<String>>): List<Int> = rows.mapIndexed { index, steps ->
    val others = rows.filterIndexed { i, candidate -> i != index && candidate.first() != steps.first() }
        .flatMap { it }
        .toSet()
    var depth = 0
    // Stops at the first colliding step, and later steps are not tried. Rows sharing this full
    // title do not count as others.
    while (depth + 1 < steps.size && steps[depth + 1] !in others) depth++
    depth
}

/**
 * Первый вариант, влезающий в одну строку; если такого нет — первый,
 * влезающий в две строки; иначе полный заголовок.
 */
fun chooseTitle(
    steps: List<String>,
    fitsOneLine: (String) -> Boolean,
    fitsTwoLines: (String) -> Boolean,
): String {
    val full = steps.first()
    if (fitsOneLine(full)) return full
    // A shortened title on one line wins over the full title on two.
    steps.drop(1).firstOrNull(fitsOneLine)?.let { return it }
    if (fitsTwoLines(full)) return full
    return steps.drop(1).firstOrNull(fitsTwoLines) ?: full
}

/** Варианты заголовка для ряда; у своего устройства их нет. */
fun liveSeatSteps(seat: Seat): List<String>? = when (seat) {
    Seat.Own -> null
    is Seat.Guest -> deviceSteps(
        guestTitle(seat.modelName, seat.model, seat.deviceId),
        seat.modelName, seat.model,
    )
    is Seat.GiftedDays -> deviceSteps(guestTitle(seat.modelName, seat.model, null), seat.modelName, seat.model)
    is Seat.Program -> titleSteps(seat.appName, seat.modelName, seat.model)
}

/** Первый шаг — готовый заголовок устройства, дальше — сокращения модели. */
private fun deviceSteps(full: String, modelName: String?, model: String?): List<String> =
    listOf(full) + titleSteps(null, modelName, model).drop(1)
