/*
 * Binds the seat snapshot store and the private profile store to MMKV implementations as
 * singletons. It also adds two unscoped bindings: ProfileIdentity returns whatever
 * UserProfileCache instance Dagger supplies, and ProfileClock is the SystemProfileClock object.
 */
package ru.valvotra.vpn.di

import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import ru.valvotra.vpn.data.repository.MmkvProfilePrivateStore
import ru.valvotra.vpn.data.repository.MmkvSeatsSnapshotStore
import ru.valvotra.vpn.data.repository.ProfileIdentity
import ru.valvotra.vpn.data.repository.ProfilePrivateStore
import ru.valvotra.vpn.data.repository.SeatsSnapshotStore
import ru.valvotra.vpn.data.repository.UserProfileCache
import ru.valvotra.vpn.ui.compose.viewmodel.ProfileClock
import ru.valvotra.vpn.ui.compose.viewmodel.SystemProfileClock

/**
 * Подключает к графу зависимостей локальные хранилища профиля
 * (`SeatsSnapshotStore`, `ProfilePrivateStore`), идентичность профиля и часы.
 */
@Module
object ProfileCacheModule {

    /**
     * Because of Singleton, each injector gets the same store object; without it, Dagger would
     * create a new MmkvSeatsSnapshotStore on every request.
     */
    @Provides
    @Singleton
    fun provideSeatsSnapshotStore(): SeatsSnapshotStore = MmkvSeatsSnapshotStore()

    /**
     * The same single-instance rule applies to private profile data, with one
     * MmkvProfilePrivateStore per component.
     */
    @Provides
    @Singleton
    fun provideProfilePrivateStore(): ProfilePrivateStore = MmkvProfilePrivateStore()

    /** Отдаёт тот же экземпляр [UserProfileCache] как [ProfileIdentity]. */
    @Provides
    fun provideProfileIdentity(cache: UserProfileCache): ProfileIdentity = cache

    /** Системные часы профиля. */
    @Provides
    fun provideProfileClock(): ProfileClock = SystemProfileClock
}
