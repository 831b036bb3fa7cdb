package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import ru.valvotra.vpn.ui.compose.theme.sheetMotion

/** Scrim animation uses the same motion spec as the sheet. */
@Composable
internal fun Transition.Segment<Boolean>.scrimSpec(): FiniteAnimationSpec<Float> = sheetMotion()
