/*
 * Provides the CatalogSource by calling CatalogModule.INSTANCE.provideCatalogSource with a Context
 * and a CatalogStore. It sits between the store and the cache: a store goes in here, and the
 * resulting source, together with a store, is what provideAppCatalogCache takes.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.domain.perapp.catalog.CatalogSource;
import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore;

public final class CatalogModule_ProvideCatalogSourceFactory implements Factory<CatalogSource> {
  private final Provider<Context> contextProvider;

  private final Provider<CatalogStore> storeProvider;

  public CatalogModule_ProvideCatalogSourceFactory(Provider<Context> contextProvider,
      Provider<CatalogStore> storeProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public CatalogSource get() {
    // Each call resolves the store provider again, so a CatalogStore is obtained anew for every
    // source created.
    return provideCatalogSource(contextProvider.get(), storeProvider.get());
  }

  public static CatalogModule_ProvideCatalogSourceFactory create(Provider<Context> contextProvider,
      Provider<CatalogStore> storeProvider) {
    return new CatalogModule_ProvideCatalogSourceFactory(contextProvider, storeProvider);
  }

  public static CatalogSource provideCatalogSource(Context context, CatalogStore store) {
    // A null source from the module is turned into a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(CatalogModule.INSTANCE.provideCatalogSource(context, store));
  }
}
