/*
 * Supplies a CoroutineScope from OfflineModule.provideSnapshotStoreScope, which takes no inputs.
 * create() returns a single stateless instance from the holder. Each get() calls the module again
 * and returns whatever scope it gives for that call.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class OfflineModule_ProvideSnapshotStoreScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideSnapshotStoreScope();
  }

  public static OfflineModule_ProvideSnapshotStoreScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideSnapshotStoreScope() {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.provideSnapshotStoreScope());
  }

  private static final class InstanceHolder {
    private static final OfflineModule_ProvideSnapshotStoreScopeFactory INSTANCE = new OfflineModule_ProvideSnapshotStoreScopeFactory();
  }
}
