/*
 * Hands out the activity's ViewModelStore as a function value, reading it from the activity on
 * each call.
 */
package ru.valvotra.vpn.ui.compose

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
