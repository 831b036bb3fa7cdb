/*
 * Supplies a SeatsSnapshotStore to Dagger by calling
 * ProfileCacheModule.INSTANCE.provideSeatsSnapshotStore on every request, whether through get or
 * through the static method.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.data.repository.SeatsSnapshotStore;

public final class ProfileCacheModule_ProvideSeatsSnapshotStoreFactory implements Factory<SeatsSnapshotStore> {
  @Override
  public SeatsSnapshotStore get() {
    return provideSeatsSnapshotStore();
  }

  public static ProfileCacheModule_ProvideSeatsSnapshotStoreFactory create() {
    // The factory holds no state, so every caller shares one object, which is created on the first
    // create call.
    return InstanceHolder.INSTANCE;
  }

  public static SeatsSnapshotStore provideSeatsSnapshotStore() {
    // If the module returns null, this throws instead of handing out a missing store.
    return Preconditions.checkNotNullFromProvides(ProfileCacheModule.INSTANCE.provideSeatsSnapshotStore());
  }

  private static final class InstanceHolder {
    private static final ProfileCacheModule_ProvideSeatsSnapshotStoreFactory INSTANCE = new ProfileCacheModule_ProvideSeatsSnapshotStoreFactory();
  }
}
