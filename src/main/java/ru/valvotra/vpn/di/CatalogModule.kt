/*
 * Hilt singleton wiring for the per-app catalog: a store and a source built on the application
 * context, a cache combining both, and a lifecycle watcher given that cache. The cache and the
 * watcher share one IO scope bound under the appCatalog name, so their work runs off the main
 * thread and one failing child does not cancel the other.
 */
package ru.valvotra.vpn.di

import android.content.Context

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogCache
import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogSource
import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogStore
import ru.valvotra.vpn.domain.perapp.catalog.CatalogLifecycleWatcher
import ru.valvotra.vpn.domain.perapp.catalog.CatalogSource
import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore

@Module
@InstallIn(SingletonComponent::class)
object CatalogModule {
    @Provides
    @Singleton
    fun provideCatalogStore(@ApplicationContext context: Context): CatalogStore =
        AppCatalogStore(context)

    /**
     * The source receives the same singleton store that the cache uses, plus a fixed package name
     * string.
     */
    @Provides
    @Singleton
    fun provideCatalogSource(
        @ApplicationContext context: Context,
        store: CatalogStore,
    ): CatalogSource = AppCatalogSource(context, "ru.valvotra.vpn", store)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; nothing here
     * cancels the scope, so it lives as long as the singleton component.
     */
    @Provides
    @Named("appCatalog")
    @Singleton
    fun provideCatalogScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Provides
    @Singleton
    fun provideAppCatalogCache(
        source: CatalogSource,
        store: CatalogStore,
        @Named("appCatalog") scope: CoroutineScope,
    ): AppCatalogCache = AppCatalogCache(source, store, scope)

    @Provides
    @Singleton
    fun provideCatalogLifecycleWatcher(
        @ApplicationContext context: Context,
        cache: AppCatalogCache,
        @Named("appCatalog") scope: CoroutineScope,
    ): CatalogLifecycleWatcher = CatalogLifecycleWatcher(context, cache, scope)
}
