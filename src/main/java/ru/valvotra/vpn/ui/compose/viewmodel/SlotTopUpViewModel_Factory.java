/*
 * Builds SlotTopUpViewModel objects from the API repository, a SavedStateHandle, the charge marker
 * store and the payment trail store. get takes one value from each provider, and newInstance
 * passes them to the constructor in that order.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.data.repository.ChargeMarkerStore;
import ru.valvotra.vpn.data.repository.PaymentTrailStore;

public final class SlotTopUpViewModel_Factory implements Factory<SlotTopUpViewModel> {
  /**
   * Here the ApiRepository provider is named repositoryProvider, but it has the same type the
   * other view model factories take.
   */
  private final Provider<ApiRepository> repositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ChargeMarkerStore> chargeMarkerProvider;

  private final Provider<PaymentTrailStore> trailProvider;

  /**
   * The constructor only keeps the providers, so building the factory resolves nothing.
   */
  public SlotTopUpViewModel_Factory(Provider<ApiRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChargeMarkerStore> chargeMarkerProvider, Provider<PaymentTrailStore> trailProvider) {
    this.repositoryProvider = repositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.chargeMarkerProvider = chargeMarkerProvider;
    this.trailProvider = trailProvider;
  }

  @Override
  public SlotTopUpViewModel get() {
    // Each call makes a new view model and queries every provider again. Keep the argument order
    // aligned with newInstance's parameter list.
    return newInstance(repositoryProvider.get(), savedStateHandleProvider.get(), chargeMarkerProvider.get(), trailProvider.get());
  }

  public static SlotTopUpViewModel_Factory create(Provider<ApiRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChargeMarkerStore> chargeMarkerProvider, Provider<PaymentTrailStore> trailProvider) {
    return new SlotTopUpViewModel_Factory(repositoryProvider, savedStateHandleProvider, chargeMarkerProvider, trailProvider);
  }

  /**
   * Can be called directly with ready dependencies, bypassing the providers.
   */
  public static SlotTopUpViewModel newInstance(ApiRepository repository,
      SavedStateHandle savedStateHandle, ChargeMarkerStore chargeMarkerStore,
      PaymentTrailStore trailStore) {
    return new SlotTopUpViewModel(repository, savedStateHandle, chargeMarkerStore, trailStore);
  }
}
