/*
 * Bundles an IslandEngine, two floats, text, a text spec and four mutable states. It forwards them
 * in declaration order to islandViewUpdate each time it is called with no arguments.
 */
package ru.valvotra.vpn.ui.compose.island

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import ru.valvotra.vpn.ui.compose.components.ConnectionToast
import ru.valvotra.vpn.ui.compose.eimi.EimiLink

class IslandViewKtExternalSyntheticLambda16(
    val engine: IslandEngine,
    val firstValue: Float,
    val dp: Dp?,
    val link: EimiLink,
    val flag: Boolean,
    val pair: Pair<*, *>,
    val textSpec: IslandEngine.TextSpec,
    val stage: ConnectionToast.Stage,
    val text: String,
    val firstState: MutableState<*>,
    val secondValue: Float,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
) : () -> Any? {
    /**
     * The return type is Any?, so callers receive islandViewUpdate's result without a static type.
     */
    override fun invoke(): Any? =
        islandViewUpdate(
            engine, firstValue, dp, link, flag, pair, textSpec, stage, text, firstState,
            secondValue, secondState, thirdState, fourthState,
        )
}
