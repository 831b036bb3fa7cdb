package ru.valvotra.vpn.ui.compose.components.support

import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel

/**
 * Сообщает [SupportViewModel] о завершении эффекта.
 *
 * @property viewModel Модель экрана поддержки.
 */
internal class EffectFinishedCallback(
    private val viewModel: SupportViewModel,
) : (Long) -> Unit {
    /**
     * Passes the id on unchanged, so this object can stand wherever a (Long) -> Unit is expected.
     */
    override fun invoke(effectId: Long) {
        viewModel.effectFinished(effectId)
    }
}
