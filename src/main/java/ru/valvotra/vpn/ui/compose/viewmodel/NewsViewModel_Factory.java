/*
 * Builds NewsViewModel objects from an ApiRepository, a VpnRepository and a DrEndpointResolver.
 * get takes one of each from its providers and hands them to newInstance, which calls the
 * constructor.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.data.repository.VpnRepository;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;

public final class NewsViewModel_Factory implements Factory<NewsViewModel> {
  private final Provider<ApiRepository> apiRepositoryProvider;

  private final Provider<VpnRepository> vpnRepositoryProvider;

  private final Provider<DrEndpointResolver> drEndpointResolverProvider;

  /**
   * Only the providers are stored, so building the factory creates no dependency.
   */
  public NewsViewModel_Factory(Provider<ApiRepository> apiRepositoryProvider,
      Provider<VpnRepository> vpnRepositoryProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider) {
    this.apiRepositoryProvider = apiRepositoryProvider;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
    this.drEndpointResolverProvider = drEndpointResolverProvider;
  }

  @Override
  public NewsViewModel get() {
    // Each call yields a new view model. The argument order must match the NewsViewModel
    // constructor: apiRepository, then vpnRepository, then drEndpointResolver.
    return newInstance(apiRepositoryProvider.get(), vpnRepositoryProvider.get(), drEndpointResolverProvider.get());
  }

  public static NewsViewModel_Factory create(Provider<ApiRepository> apiRepositoryProvider,
      Provider<VpnRepository> vpnRepositoryProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider) {
    return new NewsViewModel_Factory(apiRepositoryProvider, vpnRepositoryProvider, drEndpointResolverProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build the view model without providers.
   */
  public static NewsViewModel newInstance(ApiRepository apiRepository,
      VpnRepository vpnRepository, DrEndpointResolver drEndpointResolver) {
    return new NewsViewModel(apiRepository, vpnRepository, drEndpointResolver);
  }
}
