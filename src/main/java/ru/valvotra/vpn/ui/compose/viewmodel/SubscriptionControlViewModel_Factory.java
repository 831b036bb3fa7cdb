/*
 * Builds a SubscriptionControlViewModel for Dagger from five providers: an ApiRepository, a
 * SeatsSnapshotStore, a ProfilePrivateStore, a ProfileIdentity and a ProfileClock. The factory
 * only stores the providers and resolves them when get() runs, so creating the factory creates
 * none of the dependencies. get() passes the resolved values to the static newInstance, which
 * calls the constructor. The static create() builds the factory, and newInstance builds a view
 * model from values the caller already holds.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.data.repository.ProfileIdentity;
import ru.valvotra.vpn.data.repository.ProfilePrivateStore;
import ru.valvotra.vpn.data.repository.SeatsSnapshotStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SubscriptionControlViewModel_Factory implements Factory<SubscriptionControlViewModel> {
  private final Provider<ApiRepository> repositoryProvider;

  private final Provider<SeatsSnapshotStore> seatsStoreProvider;

  private final Provider<ProfilePrivateStore> privateStoreProvider;

  private final Provider<ProfileIdentity> identityProvider;

  private final Provider<ProfileClock> clockProvider;

  public SubscriptionControlViewModel_Factory(Provider<ApiRepository> repositoryProvider,
      Provider<SeatsSnapshotStore> seatsStoreProvider,
      Provider<ProfilePrivateStore> privateStoreProvider, Provider<ProfileIdentity> identityProvider,
      Provider<ProfileClock> clockProvider) {
    this.repositoryProvider = repositoryProvider;
    this.seatsStoreProvider = seatsStoreProvider;
    this.privateStoreProvider = privateStoreProvider;
    this.identityProvider = identityProvider;
    this.clockProvider = clockProvider;
  }

  // Each call reads every provider again and returns a new view model. Whether two view models
  // share a dependency depends on how that provider is bound, not on this factory.
  @Override
  public SubscriptionControlViewModel get() {
    // Values must be passed in constructor order; swapping two arguments of different types fails
    // to compile, so the order is checked.
    return newInstance(repositoryProvider.get(), seatsStoreProvider.get(), privateStoreProvider.get(), identityProvider.get(), clockProvider.get());
  }

  public static SubscriptionControlViewModel_Factory create(
      Provider<ApiRepository> repositoryProvider, Provider<SeatsSnapshotStore> seatsStoreProvider,
      Provider<ProfilePrivateStore> privateStoreProvider,
      Provider<ProfileIdentity> identityProvider, Provider<ProfileClock> clockProvider) {
    return new SubscriptionControlViewModel_Factory(repositoryProvider, seatsStoreProvider, privateStoreProvider, identityProvider, clockProvider);
  }

  // Both construction paths end here, so a change to the constructor's parameters is made only in
  // this method and its callers.
  public static SubscriptionControlViewModel newInstance(ApiRepository repository,
      SeatsSnapshotStore seatsStore, ProfilePrivateStore privateStore, ProfileIdentity identity,
      ProfileClock clock) {
    return new SubscriptionControlViewModel(repository, seatsStore, privateStore, identity, clock);
  }
}
