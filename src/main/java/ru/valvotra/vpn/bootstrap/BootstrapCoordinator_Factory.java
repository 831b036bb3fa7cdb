/*
 * Builds a BootstrapCoordinator for Dagger from an Android Context and an OkHttpClient. Each get
 * call resolves both providers and passes the results to newInstance, so every call makes a new
 * coordinator. create stores the providers for later get calls, and newInstance builds directly
 * for callers that already hold both objects.
 */
package ru.valvotra.vpn.bootstrap;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class BootstrapCoordinator_Factory implements Factory<BootstrapCoordinator> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> bootstrapClientProvider;

  public BootstrapCoordinator_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> bootstrapClientProvider) {
    this.contextProvider = contextProvider;
    this.bootstrapClientProvider = bootstrapClientProvider;
  }

  @Override
  public BootstrapCoordinator get() {
    // The Context is resolved before the client, in the same order as the constructor's
    // parameters.
    return newInstance(contextProvider.get(), bootstrapClientProvider.get());
  }

  public static BootstrapCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> bootstrapClientProvider) {
    return new BootstrapCoordinator_Factory(contextProvider, bootstrapClientProvider);
  }

  public static BootstrapCoordinator newInstance(Context context, OkHttpClient bootstrapClient) {
    return new BootstrapCoordinator(context, bootstrapClient);
  }
}
