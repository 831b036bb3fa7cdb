/*
 * Captures every argument of an island view call. When invoked with a Composer and an int, it
 * passes them unchanged and in declaration order to islandViewRestart, followed by that composer
 * and int.
 */
package ru.valvotra.vpn.ui.compose.island

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ru.valvotra.vpn.ui.compose.components.ConnectionToast
import ru.valvotra.vpn.ui.compose.eimi.EimiLink

class IslandViewKtExternalSyntheticLambda0(
    val stage: ConnectionToast.Stage,
    val text: String,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val dp: Dp?,
    val value: Float?,
    val flag: Boolean,
    val optionalFlag: Boolean?,
    val link: EimiLink,
    val state: State<*>,
    val source: IslandEngine.Source,
    val changedLow: Int,
    val changedHigh: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {
    /**
     * Returns whatever islandViewRestart returns. changedLow, changedHigh and defaults are
     * forwarded exactly as captured.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        islandViewRestart(
            stage, text, onClick, modifier, dp, value, flag, optionalFlag, link, state, source,
            changedLow, changedHigh, defaults, composer, force,
        )
}
