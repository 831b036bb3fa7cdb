/*
 * Supplies the activity's default ViewModel factory as a function value, reading it from the
 * activity again on each call.
 */
package ru.valvotra.vpn.ui.compose

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
