/*
 * Yields the plain OkHttpClient that NetworkModule derives from a Context alone, with no other
 * inputs. get() fetches the Context and calls the static method, which calls the module and turns
 * a null return into a NullPointerException. Each call runs the module again.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvidePlainOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  public NetworkModule_ProvidePlainOkHttpClientFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    return providePlainOkHttpClient(contextProvider.get());
  }

  /**
   * Builds a fresh factory around the given Context provider on each call.
   */
  public static NetworkModule_ProvidePlainOkHttpClientFactory create(
      Provider<Context> contextProvider) {
    return new NetworkModule_ProvidePlainOkHttpClientFactory(contextProvider);
  }

  public static OkHttpClient providePlainOkHttpClient(Context context) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePlainOkHttpClient(context));
  }
}
