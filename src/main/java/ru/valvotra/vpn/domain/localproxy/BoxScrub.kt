package ru.valvotra.vpn.domain.localproxy

object BoxScrub {
    const val FILLER_KEY = "~scrub"

    /**
     * Removes [keys], then writes a zero filler value as large as the box's total size under
     * [FILLER_KEY], removes it again and trims, so the freed space is overwritten.
     */
    fun remove(box: ScrubBox, keys: List<String>) {
        keys.forEach { box.removeValueForKey(it) }
        // The filler length is the box's total size after the keys are removed.
        val filler = ByteArray(box.totalSize().toInt())
        box.encode(FILLER_KEY, filler)
        // The filler is removed before trim so trim can reclaim its space too.
        box.removeValueForKey(FILLER_KEY)
        box.trim()
    }
}
