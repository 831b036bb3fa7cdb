/*
 * Derives the money OkHttpClient from a base OkHttpClient supplied by another provider and leaves
 * the derivation to NetworkModule. Every get() resolves the base client again and re-runs the
 * module method, turning a null result into a NullPointerException.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideMoneyOkHttpClientFactory implements Factory<OkHttpClient> {
  /**
   * Supplies the base client. Which binding feeds it is decided wherever this factory is created.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  public NetworkModule_ProvideMoneyOkHttpClientFactory(
      Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideMoneyOkHttpClient(okHttpClientProvider.get());
  }

  public static NetworkModule_ProvideMoneyOkHttpClientFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new NetworkModule_ProvideMoneyOkHttpClientFactory(okHttpClientProvider);
  }

  public static OkHttpClient provideMoneyOkHttpClient(OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMoneyOkHttpClient(okHttpClient));
  }
}
