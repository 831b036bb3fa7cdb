/*
 * Keeps one EimiEngine and a nullable EimiFrame, initially null, across recreation.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.lifecycle.ViewModel

class EimiStageViewModel : ViewModel() {
    internal val engine = EimiEngine()
    internal var frame: EimiFrame? = null
}
