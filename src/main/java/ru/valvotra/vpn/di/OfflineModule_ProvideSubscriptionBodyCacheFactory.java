/*
 * Builds a SubscriptionBodyCache around a SubscriptionBodyPersistence through OfflineModule. Each
 * get() resolves the persistence from its provider and hands it to the static method, which calls
 * the module and throws NullPointerException if no cache comes back. It mirrors the server body
 * store factory, which takes the same persistence type.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.SubscriptionBodyCache;
import ru.valvotra.vpn.data.repository.SubscriptionBodyPersistence;

public final class OfflineModule_ProvideSubscriptionBodyCacheFactory implements Factory<SubscriptionBodyCache> {
  private final Provider<SubscriptionBodyPersistence> persistenceProvider;

  public OfflineModule_ProvideSubscriptionBodyCacheFactory(
      Provider<SubscriptionBodyPersistence> persistenceProvider) {
    this.persistenceProvider = persistenceProvider;
  }

  @Override
  public SubscriptionBodyCache get() {
    return provideSubscriptionBodyCache(persistenceProvider.get());
  }

  public static OfflineModule_ProvideSubscriptionBodyCacheFactory create(
      Provider<SubscriptionBodyPersistence> persistenceProvider) {
    return new OfflineModule_ProvideSubscriptionBodyCacheFactory(persistenceProvider);
  }

  /**
   * Works from an already resolved persistence, so the cache can be built without a factory
   * instance.
   */
  public static SubscriptionBodyCache provideSubscriptionBodyCache(
      SubscriptionBodyPersistence persistence) {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.provideSubscriptionBodyCache(persistence));
  }
}
