/*
 * Hands out the download OkHttpClient that NetworkModule builds from a Context. The Context comes
 * from its provider on each get(). The static method then calls the module and throws
 * NullPointerException if it returns null. Nothing is cached here.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideDownloadOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideDownloadOkHttpClientFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideDownloadOkHttpClient(contextProvider.get());
  }

  /**
   * Returns a new factory on every call, so callers that want one shared factory must keep the
   * instance.
   */
  public static NetworkModule_ProvideDownloadOkHttpClientFactory create(
      Provider<Context> contextProvider) {
    return new NetworkModule_ProvideDownloadOkHttpClientFactory(contextProvider);
  }

  public static OkHttpClient provideDownloadOkHttpClient(Context context) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDownloadOkHttpClient(context));
  }
}
