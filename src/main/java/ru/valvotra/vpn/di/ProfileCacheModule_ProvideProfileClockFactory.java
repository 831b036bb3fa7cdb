/*
 * Supplies a ProfileClock to Dagger by calling ProfileCacheModule.INSTANCE.provideProfileClock on
 * every request, whether through get or through the static method.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.ui.compose.viewmodel.ProfileClock;

public final class ProfileCacheModule_ProvideProfileClockFactory implements Factory<ProfileClock> {
  @Override
  public ProfileClock get() {
    return provideProfileClock();
  }

  public static ProfileCacheModule_ProvideProfileClockFactory create() {
    // The factory holds no state, so one shared object serves every caller; it is created on the
    // first create call.
    return InstanceHolder.INSTANCE;
  }

  public static ProfileClock provideProfileClock() {
    // Throws instead of passing on a null clock.
    return Preconditions.checkNotNullFromProvides(ProfileCacheModule.INSTANCE.provideProfileClock());
  }

  private static final class InstanceHolder {
    private static final ProfileCacheModule_ProvideProfileClockFactory INSTANCE = new ProfileCacheModule_ProvideProfileClockFactory();
  }
}
