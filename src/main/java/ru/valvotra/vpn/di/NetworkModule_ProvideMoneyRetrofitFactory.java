/*
 * Assembles the Retrofit used for money requests from an OkHttpClient and a kotlinx.serialization
 * Json instance through NetworkModule. get() resolves the client first and the Json second, then
 * passes both to the static method, which rejects a null Retrofit. Each call yields whatever the
 * module returns, with no caching here.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideMoneyRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  public NetworkModule_ProvideMoneyRetrofitFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public Retrofit get() {
    return provideMoneyRetrofit(okHttpClientProvider.get(), jsonProvider.get());
  }

  public static NetworkModule_ProvideMoneyRetrofitFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Json> jsonProvider) {
    return new NetworkModule_ProvideMoneyRetrofitFactory(okHttpClientProvider, jsonProvider);
  }

  /**
   * The static entry lets the Retrofit be built without a factory instance when both arguments are
   * already at hand.
   */
  public static Retrofit provideMoneyRetrofit(OkHttpClient okHttpClient, Json json) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMoneyRetrofit(okHttpClient, json));
  }
}
