/*
 * Creates AuthInterceptor instances from an AuthTokenManager, a DrEndpointResolver and a
 * DeviceReentry. The three providers are stored at construction and read only inside get, which
 * resolves each one eagerly, in field order, and hands the results to newInstance. Unlike
 * DeviceReentry_Factory, nothing here is passed on as a provider, so all three dependencies must
 * be buildable at the moment the interceptor is.
 */
package ru.valvotra.vpn.data.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.domain.dr.DrEndpointResolver;

public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<AuthTokenManager> authTokenManagerProvider;

  private final Provider<DrEndpointResolver> resolverProvider;

  private final Provider<DeviceReentry> reentryProvider;

  public AuthInterceptor_Factory(Provider<AuthTokenManager> authTokenManagerProvider,
      Provider<DrEndpointResolver> resolverProvider, Provider<DeviceReentry> reentryProvider) {
    this.authTokenManagerProvider = authTokenManagerProvider;
    this.resolverProvider = resolverProvider;
    this.reentryProvider = reentryProvider;
  }

  @Override
  public AuthInterceptor get() {
    // Each call builds a fresh interceptor; this factory keeps no instance between calls.
    return newInstance(authTokenManagerProvider.get(), resolverProvider.get(), reentryProvider.get());
  }

  public static AuthInterceptor_Factory create(Provider<AuthTokenManager> authTokenManagerProvider,
      Provider<DrEndpointResolver> resolverProvider, Provider<DeviceReentry> reentryProvider) {
    return new AuthInterceptor_Factory(authTokenManagerProvider, resolverProvider, reentryProvider);
  }

  public static AuthInterceptor newInstance(AuthTokenManager authTokenManager,
      DrEndpointResolver resolver, DeviceReentry reentry) {
    return new AuthInterceptor(authTokenManager, resolver, reentry);
  }
}
