/*
 * Renders one country group's servers as a vertical column of picker rows. Each row's selected,
 * recommended and favorite flags come from the caller's state. Taps on a row or its favorite
 * control are passed back with that server's code.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.valvotra.vpn.ui.compose.viewmodel.CountryGroup

/** Колонка строк серверов одной группы (страны). */
@Composable
internal fun ServerGroupColumn(
    group: CountryGroup,
    pendingSelection: String?,
    showRecommended: Boolean,
    favorites: Set<String>,
    onSelect: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
) {
    // The column sits PlateHeaderGap below whatever precedes it, and PlateAir spaces the rows.
    Column(
        modifier = Modifier.padding(top = PlateHeaderGap),
        verticalArrangement = Arrangement.spacedBy(PlateAir),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows keep group.servers order. A row is marked recommended only when both its own flag
        // and showRecommended are true, so true and false gives no mark.
        group.servers.forEach { info ->
            PickerServerRow(
                server = info,
                selected = info.code == pendingSelection,
                recommended = info.isRecommended && showRecommended,
                favorite = info.code in favorites,
                onSelect = { onSelect(info.code) },
                onToggleFavorite = { onToggleFavorite(info.code) },
            )
        }
    }
}
