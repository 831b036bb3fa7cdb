/*
 * Gives out the SnapshotPersistence that OfflineModule creates without arguments. The factory
 * carries no state, so create() returns one shared instance from a nested class, and every get()
 * still calls the module afresh.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.offline.SnapshotPersistence;

public final class OfflineModule_ProvideSnapshotPersistenceFactory implements Factory<SnapshotPersistence> {
  @Override
  public SnapshotPersistence get() {
    return provideSnapshotPersistence();
  }

  public static OfflineModule_ProvideSnapshotPersistenceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SnapshotPersistence provideSnapshotPersistence() {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.provideSnapshotPersistence());
  }

  /**
   * The holder is initialized by the JVM on first access, so the instance is created once and only
   * when needed.
   */
  private static final class InstanceHolder {
    private static final OfflineModule_ProvideSnapshotPersistenceFactory INSTANCE = new OfflineModule_ProvideSnapshotPersistenceFactory();
  }
}
