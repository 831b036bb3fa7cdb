/*
 * Binds both payment marker stores to their MMKV implementations as singletons. PressKeys is then
 * built from the trail store, so PressKeys and every other injector of PaymentTrailStore share one
 * instance.
 */
package ru.valvotra.vpn.di

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import ru.valvotra.vpn.data.repository.ChargeMarkerStore
import ru.valvotra.vpn.data.repository.MmkvChargeMarkerStore
import ru.valvotra.vpn.data.repository.MmkvPaymentTrailStore
import ru.valvotra.vpn.data.repository.PaymentTrailStore
import ru.valvotra.vpn.pay.PressKeys

/**
 * Подключает к графу зависимостей персистентные хранилища платёжных маркеров
 * ([ru.valvotra.vpn.data.repository.ChargeMarkerStore] и
 * [ru.valvotra.vpn.data.repository.PaymentTrailStore]) и [PressKeys] поверх
 * платёжного следа.
 */
@Module
object PaymentsModule {

    @Provides
    @Singleton
    fun provideChargeMarkerStore(): ChargeMarkerStore = MmkvChargeMarkerStore()

    @Provides
    @Singleton
    fun providePaymentTrailStore(): PaymentTrailStore = MmkvPaymentTrailStore()

    /**
     * Dagger supplies the singleton from providePaymentTrailStore here, and PressKeys receives no
     * ChargeMarkerStore.
     */
    @Provides
    @Singleton
    fun providePressKeys(trail: PaymentTrailStore): PressKeys = PressKeys(trail)
}
