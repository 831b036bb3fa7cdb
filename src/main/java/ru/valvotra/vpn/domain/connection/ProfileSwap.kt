package ru.valvotra.vpn.domain.connection

/**
 * Замена профилей подписки свежими и лечение нечитаемого выбора.
 */
object ProfileSwap {

    /**
     * Кладёт [body] из подписки [sub]. Новый профиль выбирается, если выбора нет, он пропал,
     * он от этой же подписки или не читается. После удачного добавления старые профили этой
     * подписки и нечитаемый выбор удаляются. Возвращает, добавлено ли что-то.
     */
    fun import(shelf: ProfileShelf, body: String, sub: String): Boolean {
        val before = shelf.keys().toSet()
        val sel = shelf.selected()
        // Only a selection that still exists and cannot be read counts as dead. A missing one is
        // covered by mine instead.
        val dead = sel != null && sel in before && !shelf.readable(sel)
        val mine = sel == null || sel !in before || shelf.subOf(sel) == sub || dead
        // Адрес прежнего выбора той же подписки: новый профиль с тем же адресом выбирается первым.
        val intendedEndpoint = sel?.takeIf { shelf.subOf(it) == sub }?.let { shelf.endpointOf(it) }
        val idx = shelf.add(body, sub)
        val fresh = shelf.keys().filterNot { it in before }
        if (idx <= 0 || fresh.isEmpty()) {
            // Добавление не удалось: убираем то, что всё же появилось.
            fresh.forEach { shelf.remove(it) }
            return false
        }
        if (mine) {
            val chosen = (intendedEndpoint?.let { want -> fresh.firstOrNull { shelf.endpointOf(it) == want } }
                ?: fresh.last())
            shelf.select(chosen)
        }
        // Old profiles are removed only after a successful add, so a failed add leaves them
        // untouched.
        before
            .filter { shelf.subOf(it) == sub || (dead && it == sel) }
            .forEach { shelf.remove(it) }
        return true
    }

    /**
     * Если выбранный профиль не читается, удаляет его и выбирает первый читаемый.
     * Возвращает, есть ли после этого рабочий выбор.
     */
    fun healSelection(shelf: ProfileShelf): Boolean {
        val id = shelf.selected() ?: return false
        if (shelf.readable(id)) return true
        shelf.remove(id)
        // keys() order decides the replacement. If nothing is readable, false is returned and
        // select is never called.
        val next = shelf.keys().firstNotNullOfOrNull { k -> k.takeIf { shelf.readable(it) } } ?: return false
        shelf.select(next)
        return true
    }
}
