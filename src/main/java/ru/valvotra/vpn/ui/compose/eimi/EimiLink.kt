package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.geometry.Offset

/** Общее состояние острова и Eimi; пишется и читается из разных потоков. */
class EimiLink {
    /**
     * Each field is volatile on its own, so a reader may mix values from different updates.
     */
    @Volatile var islandIcon: Offset? = null
    @Volatile var islandShown: Boolean = false
    @Volatile var islandTextKey: String? = null
    @Volatile var eimiEyes: Offset? = null
    @Volatile var windowTop: Float? = null
}
