/*
 * Creates the ServerSnapshotStore from a SnapshotPersistence and a CoroutineScope through
 * OfflineModule.provideServerSnapshotStore. get() resolves the persistence first and the scope
 * second. The static method then runs the module and turns a null store into a
 * NullPointerException.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.valvotra.vpn.offline.ServerSnapshotStore;
import ru.valvotra.vpn.offline.SnapshotPersistence;

public final class OfflineModule_ProvideServerSnapshotStoreFactory implements Factory<ServerSnapshotStore> {
  private final Provider<SnapshotPersistence> persistenceProvider;

  /**
   * The scope is whatever the CoroutineScope binding yields at get() time. OfflineModule also
   * offers provideSnapshotStoreScope, which needs no inputs and can fill this slot.
   */
  private final Provider<CoroutineScope> scopeProvider;

  public OfflineModule_ProvideServerSnapshotStoreFactory(
      Provider<SnapshotPersistence> persistenceProvider, Provider<CoroutineScope> scopeProvider) {
    this.persistenceProvider = persistenceProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ServerSnapshotStore get() {
    return provideServerSnapshotStore(persistenceProvider.get(), scopeProvider.get());
  }

  public static OfflineModule_ProvideServerSnapshotStoreFactory create(
      Provider<SnapshotPersistence> persistenceProvider, Provider<CoroutineScope> scopeProvider) {
    return new OfflineModule_ProvideServerSnapshotStoreFactory(persistenceProvider, scopeProvider);
  }

  /**
   * Callers that already hold both arguments can build the store without a factory instance.
   */
  public static ServerSnapshotStore provideServerSnapshotStore(SnapshotPersistence persistence,
      CoroutineScope scope) {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.provideServerSnapshotStore(persistence, scope));
  }
}
