/*
 * Supplies the AppCatalogCache by calling CatalogModule.INSTANCE.provideAppCatalogCache with a
 * CatalogSource, a CatalogStore and a CoroutineScope. The source and store are the types the
 * sibling catalog factories produce, so the cache sits on top of the store-to-source chain. In
 * turn, an AppCatalogCache is what the lifecycle watcher factory takes.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogCache;
import ru.valvotra.vpn.domain.perapp.catalog.CatalogSource;
import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore;

public final class CatalogModule_ProvideAppCatalogCacheFactory implements Factory<AppCatalogCache> {
  private final Provider<CatalogSource> sourceProvider;

  private final Provider<CatalogStore> storeProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public CatalogModule_ProvideAppCatalogCacheFactory(Provider<CatalogSource> sourceProvider,
      Provider<CatalogStore> storeProvider, Provider<CoroutineScope> scopeProvider) {
    this.sourceProvider = sourceProvider;
    this.storeProvider = storeProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public AppCatalogCache get() {
    return provideAppCatalogCache(sourceProvider.get(), storeProvider.get(), scopeProvider.get());
  }

  public static CatalogModule_ProvideAppCatalogCacheFactory create(
      Provider<CatalogSource> sourceProvider, Provider<CatalogStore> storeProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new CatalogModule_ProvideAppCatalogCacheFactory(sourceProvider, storeProvider, scopeProvider);
  }

  public static AppCatalogCache provideAppCatalogCache(CatalogSource source, CatalogStore store,
      CoroutineScope scope) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so a missing cache fails here at injection time instead of at first use.
    return Preconditions.checkNotNullFromProvides(CatalogModule.INSTANCE.provideAppCatalogCache(source, store, scope));
  }
}
