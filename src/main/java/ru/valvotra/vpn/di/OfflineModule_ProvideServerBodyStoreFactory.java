/*
 * Makes a ServerBodyStore from a SubscriptionBodyPersistence through OfflineModule. The
 * persistence is resolved fresh on each get() and passed to the static method, which calls the
 * module and rejects a null store. The subscription body cache factory takes the same persistence
 * type, so both build on whatever that binding supplies.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ServerBodyStore;
import ru.valvotra.vpn.data.repository.SubscriptionBodyPersistence;

public final class OfflineModule_ProvideServerBodyStoreFactory implements Factory<ServerBodyStore> {
  private final Provider<SubscriptionBodyPersistence> persistenceProvider;

  public OfflineModule_ProvideServerBodyStoreFactory(
      Provider<SubscriptionBodyPersistence> persistenceProvider) {
    this.persistenceProvider = persistenceProvider;
  }

  @Override
  public ServerBodyStore get() {
    return provideServerBodyStore(persistenceProvider.get());
  }

  public static OfflineModule_ProvideServerBodyStoreFactory create(
      Provider<SubscriptionBodyPersistence> persistenceProvider) {
    return new OfflineModule_ProvideServerBodyStoreFactory(persistenceProvider);
  }

  /**
   * A null store from the module throws NullPointerException here.
   */
  public static ServerBodyStore provideServerBodyStore(SubscriptionBodyPersistence persistence) {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.provideServerBodyStore(persistence));
  }
}
