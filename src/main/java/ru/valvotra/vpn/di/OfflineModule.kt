/*
 * Builds the offline part of the Dagger graph as singletons. MMKV-backed persistence objects are
 * created first and then handed to the cache and store classes that wrap them. Server snapshot
 * data flows from MmkvManager, through an anonymous SnapshotPersistence adapter, into
 * ServerSnapshotStore. That store also receives its own named IO scope. The plans cache needs a
 * Json instance from another binding in the graph.
 */
package ru.valvotra.vpn.di

import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import ru.valvotra.vpn.data.repository.MmkvPlansCachePersistence
import ru.valvotra.vpn.data.repository.MmkvSubscriptionBodyPersistence
import ru.valvotra.vpn.data.repository.PersistentPlansCache
import ru.valvotra.vpn.data.repository.PersistentSubscriptionBodyCache
import ru.valvotra.vpn.data.repository.PlansCache
import ru.valvotra.vpn.data.repository.PlansCachePersistence
import ru.valvotra.vpn.data.repository.ServerBodyStore
import ru.valvotra.vpn.data.repository.SubscriptionBodyCache
import ru.valvotra.vpn.data.repository.SubscriptionBodyPersistence
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.offline.ServerSnapshotStore
import ru.valvotra.vpn.offline.SnapshotPersistence

/**
 * Подключает к графу зависимостей офлайн-хранилища: снимок серверов (в MMKV),
 * кэш тел подписки и кэш списка тарифов. Снимок серверов работает в отдельном
 * процесс-широком scope на `SupervisorJob` и `Dispatchers.IO`.
 */
@Module
object OfflineModule {

    /**
     * The anonymous adapter forwards get and put straight to the MmkvManager blob, so
     * ServerSnapshotStore only ever sees a nullable JSON string.
     */
    @Provides
    @Singleton
    fun provideSnapshotPersistence(): SnapshotPersistence = object : SnapshotPersistence {
        override fun get(): String? = MmkvManager.getServerSnapshotBlob()
        override fun put(json: String) = MmkvManager.setServerSnapshotBlob(json)
    }

    /**
     * The name keeps this scope apart from any other CoroutineScope binding. With SupervisorJob,
     * one failed child coroutine does not cancel its siblings. As a singleton, the scope is never
     * cancelled here.
     */
    @Provides
    @Named("snapshotStore")
    @Singleton
    fun provideSnapshotStoreScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Provides
    @Singleton
    fun provideServerSnapshotStore(
        persistence: SnapshotPersistence,
        @Named("snapshotStore") scope: CoroutineScope,
    ): ServerSnapshotStore = ServerSnapshotStore(persistence, scope)

    // Одна persistence тел подписки общая для кэша подписки и хранилища тел серверов.
    @Provides
    @Singleton
    fun provideSubscriptionBodyPersistence(): SubscriptionBodyPersistence =
        MmkvSubscriptionBodyPersistence()

    /**
     * Receives the same singleton persistence as provideServerBodyStore, so both classes read and
     * write one stored set of bodies.
     */
    @Provides
    @Singleton
    fun provideSubscriptionBodyCache(
        persistence: SubscriptionBodyPersistence,
    ): SubscriptionBodyCache = PersistentSubscriptionBodyCache(persistence)

    @Provides
    @Singleton
    fun provideServerBodyStore(
        persistence: SubscriptionBodyPersistence,
    ): ServerBodyStore = ServerBodyStore(persistence)

    @Provides
    @Singleton
    fun providePlansCachePersistence(): PlansCachePersistence = MmkvPlansCachePersistence()

    @Provides
    @Singleton
    fun providePlansCache(
        persistence: PlansCachePersistence,
        json: Json,
    ): PlansCache = PersistentPlansCache(persistence, json)
}
