/*
 * Creates PaymentViewModel objects for dependency injection: get() asks the stored provider for an
 * ApiRepository on each call and hands it to newInstance, so every call builds a new view model.
 */
package ru.valvotra.vpn.ui.compose.screens;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ApiRepository;

public final class PaymentViewModel_Factory implements Factory<PaymentViewModel> {
  private final Provider<ApiRepository> apiRepositoryProvider;

  public PaymentViewModel_Factory(Provider<ApiRepository> apiRepositoryProvider) {
    this.apiRepositoryProvider = apiRepositoryProvider;
  }

  @Override
  public PaymentViewModel get() {
    return newInstance(apiRepositoryProvider.get());
  }

  public static PaymentViewModel_Factory create(Provider<ApiRepository> apiRepositoryProvider) {
    return new PaymentViewModel_Factory(apiRepositoryProvider);
  }

  /**
   * Lets a caller that already holds an ApiRepository build the view model directly, without a
   * provider.
   */
  public static PaymentViewModel newInstance(ApiRepository apiRepository) {
    return new PaymentViewModel(apiRepository);
  }
}
