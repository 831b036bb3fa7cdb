/*
 * Produces the MoneyApi interface from a Retrofit instance by calling NetworkModule's
 * provideMoneyApi. Retrofit comes from the stored provider on every get(). The static method
 * refuses a null result with a NullPointerException, so consumers never receive null.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.valvotra.vpn.data.api.MoneyApi;

public final class NetworkModule_ProvideMoneyApiFactory implements Factory<MoneyApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMoneyApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MoneyApi get() {
    return provideMoneyApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideMoneyApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMoneyApiFactory(retrofitProvider);
  }

  public static MoneyApi provideMoneyApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMoneyApi(retrofit));
  }
}
