/*
 * Each get call pulls a Retrofit instance from its provider and hands it to
 * NetworkModule.INSTANCE.provideValvotraApi. The resulting ValvotraApi is the type
 * ApiRepository_Factory takes as its first argument. No result is kept, so each get asks the
 * module again.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.valvotra.vpn.data.api.ValvotraApi;

/**
 * Supplies ValvotraApi from a Retrofit instance via NetworkModule.
 */
public final class NetworkModule_ProvideValvotraApiFactory implements Factory<ValvotraApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideValvotraApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ValvotraApi get() {
    // The Retrofit provider is resolved on every call, so reuse of one Retrofit object depends on
    // how that provider is bound.
    return provideValvotraApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideValvotraApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideValvotraApiFactory(retrofitProvider);
  }

  public static ValvotraApi provideValvotraApi(Retrofit retrofit) {
    // A null from the module method throws a NullPointerException in provideValvotraApi.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideValvotraApi(retrofit));
  }
}
