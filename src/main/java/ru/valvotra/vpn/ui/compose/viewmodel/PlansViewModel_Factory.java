/*
 * Builds PlansViewModel objects from five dependencies: the API repository, a SavedStateHandle,
 * the plans cache, the charge marker store and the payment trail store. get takes one value from
 * each provider and passes them in that order to newInstance, which calls the constructor.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.data.repository.ChargeMarkerStore;
import ru.valvotra.vpn.data.repository.PaymentTrailStore;
import ru.valvotra.vpn.data.repository.PlansCache;

public final class PlansViewModel_Factory implements Factory<PlansViewModel> {
  private final Provider<ApiRepository> apiRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<PlansCache> plansCacheProvider;

  private final Provider<ChargeMarkerStore> chargeMarkerProvider;

  private final Provider<PaymentTrailStore> trailProvider;

  /**
   * The constructor only stores the providers; nothing is resolved until get.
   */
  public PlansViewModel_Factory(Provider<ApiRepository> apiRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PlansCache> plansCacheProvider,
      Provider<ChargeMarkerStore> chargeMarkerProvider, Provider<PaymentTrailStore> trailProvider) {
    this.apiRepositoryProvider = apiRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.plansCacheProvider = plansCacheProvider;
    this.chargeMarkerProvider = chargeMarkerProvider;
    this.trailProvider = trailProvider;
  }

  @Override
  public PlansViewModel get() {
    // Every call builds a new view model and asks each of the five providers again. The argument
    // order must stay in step with the PlansViewModel constructor.
    return newInstance(apiRepositoryProvider.get(), savedStateHandleProvider.get(), plansCacheProvider.get(), chargeMarkerProvider.get(), trailProvider.get());
  }

  public static PlansViewModel_Factory create(Provider<ApiRepository> apiRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PlansCache> plansCacheProvider,
      Provider<ChargeMarkerStore> chargeMarkerProvider, Provider<PaymentTrailStore> trailProvider) {
    return new PlansViewModel_Factory(apiRepositoryProvider, savedStateHandleProvider, plansCacheProvider, chargeMarkerProvider, trailProvider);
  }

  /**
   * Static entry that skips the providers, for callers that already hold the dependencies.
   */
  public static PlansViewModel newInstance(ApiRepository apiRepository, SavedStateHandle savedStateHandle, PlansCache plansCache, ChargeMarkerStore chargeMarkerStore, PaymentTrailStore trailStore) {
    return new PlansViewModel(apiRepository, savedStateHandle, plansCache, chargeMarkerStore, trailStore);
  }
}
