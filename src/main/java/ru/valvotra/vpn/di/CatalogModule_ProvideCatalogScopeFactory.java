/*
 * Provides the catalog CoroutineScope, which needs no inputs, by calling
 * CatalogModule.INSTANCE.provideCatalogScope. With no providers to hold, create hands out one
 * shared factory kept in InstanceHolder.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class CatalogModule_ProvideCatalogScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideCatalogScope();
  }

  public static CatalogModule_ProvideCatalogScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideCatalogScope() {
    return Preconditions.checkNotNullFromProvides(CatalogModule.INSTANCE.provideCatalogScope());
  }

  /**
   * The holder class loads on first use of create, so the shared factory is built lazily, and only
   * once, under class initialisation.
   */
  private static final class InstanceHolder {
    private static final CatalogModule_ProvideCatalogScopeFactory INSTANCE = new CatalogModule_ProvideCatalogScopeFactory();
  }
}
