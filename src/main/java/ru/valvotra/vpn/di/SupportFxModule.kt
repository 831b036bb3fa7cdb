package ru.valvotra.vpn.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import ru.valvotra.vpn.ui.compose.components.support.fx.PrefsShownEffects
import ru.valvotra.vpn.ui.compose.components.support.fx.ShownEffects

/**
 * Подключает к графу зависимостей хранилище уже показанных эффектов поддержки
 * ([ShownEffects]) на основе [PrefsShownEffects] с контекстом приложения.
 * Один экземпляр на процесс.
 */
@Module
object SupportFxModule {

    /**
     * Application context keeps the process-wide singleton free of any activity reference. All
     * screens share one record of shown effects.
     */
    @Provides
    @Singleton
    fun provideShownEffects(@ApplicationContext context: Context): ShownEffects =
        PrefsShownEffects(context)
}
