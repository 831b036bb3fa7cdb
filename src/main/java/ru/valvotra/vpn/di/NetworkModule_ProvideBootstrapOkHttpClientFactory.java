/*
 * Supplies an OkHttpClient that the NetworkModule singleton builds from an Android Context. Each
 * get() pulls a Context from the stored provider and runs the module method again, so the factory
 * keeps no client between calls.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideBootstrapOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideBootstrapOkHttpClientFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideBootstrapOkHttpClient(contextProvider.get());
  }

  public static NetworkModule_ProvideBootstrapOkHttpClientFactory create(
      Provider<Context> contextProvider) {
    return new NetworkModule_ProvideBootstrapOkHttpClientFactory(contextProvider);
  }

  /**
   * A null from the module method is rejected here with a NullPointerException, so callers never
   * receive null.
   */
  public static OkHttpClient provideBootstrapOkHttpClient(Context context) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideBootstrapOkHttpClient(context));
  }
}
