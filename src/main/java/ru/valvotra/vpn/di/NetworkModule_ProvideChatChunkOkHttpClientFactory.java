/*
 * Turns a base OkHttpClient from another provider into the chat-chunk client that NetworkModule
 * returns, so the base client must be resolvable first. get() resolves the base client on every
 * call and passes it to the static method, which rejects a null result.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideChatChunkOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public NetworkModule_ProvideChatChunkOkHttpClientFactory(
      Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideChatChunkOkHttpClient(okHttpClientProvider.get());
  }

  public static NetworkModule_ProvideChatChunkOkHttpClientFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new NetworkModule_ProvideChatChunkOkHttpClientFactory(okHttpClientProvider);
  }

  /**
   * Takes the base client directly, so the client can be built without a factory instance when a
   * base client is already at hand.
   */
  public static OkHttpClient provideChatChunkOkHttpClient(OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideChatChunkOkHttpClient(okHttpClient));
  }
}
