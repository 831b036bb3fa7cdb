package ru.valvotra.vpn.ui.compose.components.support.fx

// In-memory store of shown effect ids; nothing survives the instance.
class MemoryShownEffects : ShownEffects {
    /**
     * Duplicates collapse, and unlike the prefs store nothing here caps the count.
     */
    private val ids = LinkedHashSet<Long>()
    override fun contains(id: Long): Boolean = id in ids
    override fun add(ids: Collection<Long>) {
        this.ids.addAll(ids)
    }
}
