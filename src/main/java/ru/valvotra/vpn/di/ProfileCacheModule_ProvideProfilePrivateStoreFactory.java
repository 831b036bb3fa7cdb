/*
 * Supplies a ProfilePrivateStore to Dagger by calling
 * ProfileCacheModule.INSTANCE.provideProfilePrivateStore on every request, whether through get or
 * through the static method.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.data.repository.ProfilePrivateStore;

public final class ProfileCacheModule_ProvideProfilePrivateStoreFactory implements Factory<ProfilePrivateStore> {
  @Override
  public ProfilePrivateStore get() {
    return provideProfilePrivateStore();
  }

  public static ProfileCacheModule_ProvideProfilePrivateStoreFactory create() {
    // The factory holds no state, so every caller shares one object, which is created on the first
    // create call.
    return InstanceHolder.INSTANCE;
  }

  public static ProfilePrivateStore provideProfilePrivateStore() {
    // If the module returns null, this throws instead of handing out a missing store.
    return Preconditions.checkNotNullFromProvides(ProfileCacheModule.INSTANCE.provideProfilePrivateStore());
  }

  private static final class InstanceHolder {
    private static final ProfileCacheModule_ProvideProfilePrivateStoreFactory INSTANCE = new ProfileCacheModule_ProvideProfilePrivateStoreFactory();
  }
}
