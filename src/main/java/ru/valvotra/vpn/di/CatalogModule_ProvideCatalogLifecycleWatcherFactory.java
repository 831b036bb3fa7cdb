/*
 * Provides the CatalogLifecycleWatcher through CatalogModule.INSTANCE, handing it an Android
 * Context, the AppCatalogCache and a CoroutineScope. Because cacheProvider.get runs inside get,
 * asking for a watcher also resolves the cache and whatever the cache needs before the module
 * method is called.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogCache;
import ru.valvotra.vpn.domain.perapp.catalog.CatalogLifecycleWatcher;

public final class CatalogModule_ProvideCatalogLifecycleWatcherFactory implements Factory<CatalogLifecycleWatcher> {
  private final Provider<Context> contextProvider;

  private final Provider<AppCatalogCache> cacheProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public CatalogModule_ProvideCatalogLifecycleWatcherFactory(Provider<Context> contextProvider,
      Provider<AppCatalogCache> cacheProvider, Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public CatalogLifecycleWatcher get() {
    // Providers are resolved left to right, Context, then cache, then scope, so a failure while
    // building the cache surfaces before the scope provider is touched.
    return provideCatalogLifecycleWatcher(contextProvider.get(), cacheProvider.get(), scopeProvider.get());
  }

  public static CatalogModule_ProvideCatalogLifecycleWatcherFactory create(
      Provider<Context> contextProvider, Provider<AppCatalogCache> cacheProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new CatalogModule_ProvideCatalogLifecycleWatcherFactory(contextProvider, cacheProvider, scopeProvider);
  }

  public static CatalogLifecycleWatcher provideCatalogLifecycleWatcher(Context context,
      AppCatalogCache cache, CoroutineScope scope) {
    // A null result from the module method is rejected with a NullPointerException instead of
    // being injected.
    return Preconditions.checkNotNullFromProvides(CatalogModule.INSTANCE.provideCatalogLifecycleWatcher(context, cache, scope));
  }
}
