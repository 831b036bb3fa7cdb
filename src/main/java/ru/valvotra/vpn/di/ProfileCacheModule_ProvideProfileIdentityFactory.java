/*
 * Turns a UserProfileCache into a ProfileIdentity through
 * ProfileCacheModule.INSTANCE.provideProfileIdentity and rejects a null result. The cache comes
 * from the provider given to the constructor.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ProfileIdentity;
import ru.valvotra.vpn.data.repository.UserProfileCache;

public final class ProfileCacheModule_ProvideProfileIdentityFactory implements Factory<ProfileIdentity> {
  private final Provider<UserProfileCache> cacheProvider;

  public ProfileCacheModule_ProvideProfileIdentityFactory(Provider<UserProfileCache> cacheProvider) {
    this.cacheProvider = cacheProvider;
  }

  @Override
  public ProfileIdentity get() {
    // Each get asks the provider for the cache again, so whether one cache is reused depends on
    // how that provider is scoped.
    return provideProfileIdentity(cacheProvider.get());
  }

  public static ProfileCacheModule_ProvideProfileIdentityFactory create(
      Provider<UserProfileCache> cacheProvider) {
    return new ProfileCacheModule_ProvideProfileIdentityFactory(cacheProvider);
  }

  public static ProfileIdentity provideProfileIdentity(UserProfileCache cache) {
    // Throws rather than return a null identity.
    return Preconditions.checkNotNullFromProvides(ProfileCacheModule.INSTANCE.provideProfileIdentity(cache));
  }
}
