/*
 * Provides the CatalogStore from an Android Context alone via
 * CatalogModule.INSTANCE.provideCatalogStore. The store is the base of the catalog chain: the
 * source and cache factories both take a CatalogStore, so whatever this returns is what they build
 * on.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore;

public final class CatalogModule_ProvideCatalogStoreFactory implements Factory<CatalogStore> {
  private final Provider<Context> contextProvider;

  public CatalogModule_ProvideCatalogStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CatalogStore get() {
    return provideCatalogStore(contextProvider.get());
  }

  public static CatalogModule_ProvideCatalogStoreFactory create(
      Provider<Context> contextProvider) {
    return new CatalogModule_ProvideCatalogStoreFactory(contextProvider);
  }

  public static CatalogStore provideCatalogStore(Context context) {
    // A null store from the module fails here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(CatalogModule.INSTANCE.provideCatalogStore(context));
  }
}
