/*
 * Wires DeviceReentry from a token manager plus access to the API and VPN repositories. Only the
 * AuthTokenManager is resolved when get runs. The ApiRepository and VpnRepository providers are
 * passed through untouched, so those repositories are not built until DeviceReentry itself calls
 * get on them.
 */
package ru.valvotra.vpn.data.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.data.repository.VpnRepository;

public final class DeviceReentry_Factory implements Factory<DeviceReentry> {
  private final Provider<AuthTokenManager> tokensProvider;

  private final Provider<ApiRepository> apiProvider;

  private final Provider<VpnRepository> vpnRepositoryProvider;

  public DeviceReentry_Factory(Provider<AuthTokenManager> tokensProvider,
      Provider<ApiRepository> apiProvider, Provider<VpnRepository> vpnRepositoryProvider) {
    this.tokensProvider = tokensProvider;
    this.apiProvider = apiProvider;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public DeviceReentry get() {
    // Passing apiProvider and vpnRepositoryProvider instead of their values is what defers them;
    // calling .get() on them here would build both repositories as part of every DeviceReentry
    // construction.
    return newInstance(tokensProvider.get(), apiProvider, vpnRepositoryProvider);
  }

  public static DeviceReentry_Factory create(Provider<AuthTokenManager> tokensProvider,
      Provider<ApiRepository> apiProvider, Provider<VpnRepository> vpnRepositoryProvider) {
    return new DeviceReentry_Factory(tokensProvider, apiProvider, vpnRepositoryProvider);
  }

  public static DeviceReentry newInstance(AuthTokenManager tokens,
      Provider<ApiRepository> apiProvider, Provider<VpnRepository> vpnRepositoryProvider) {
    return new DeviceReentry(tokens, apiProvider, vpnRepositoryProvider);
  }
}
