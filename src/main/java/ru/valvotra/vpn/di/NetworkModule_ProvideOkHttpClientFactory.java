/*
 * Builds the main OkHttpClient from four inputs, a Context, an AuthInterceptor, a
 * DrEndpointResolver and a DrModeHeaderState, and hands all of them to
 * NetworkModule.provideOkHttpClient. The four providers are stored at construction and each is
 * queried on every get() before the module method runs. A null client from the module stops with a
 * NullPointerException.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.valvotra.vpn.data.auth.AuthInterceptor;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;
import ru.valvotra.vpn.domain.dr.DrModeHeaderState;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<DrEndpointResolver> drEndpointResolverProvider;

  private final Provider<DrModeHeaderState> drModeHeaderStateProvider;

  public NetworkModule_ProvideOkHttpClientFactory(Provider<Context> contextProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<DrModeHeaderState> drModeHeaderStateProvider) {
    this.contextProvider = contextProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.drEndpointResolverProvider = drEndpointResolverProvider;
    this.drModeHeaderStateProvider = drModeHeaderStateProvider;
  }

  @Override
  public OkHttpClient get() {
    // Providers are asked in argument order: Context, interceptor, resolver, header state. If one
    // throws, the later ones are never resolved and no client is built.
    return provideOkHttpClient(contextProvider.get(), authInterceptorProvider.get(), drEndpointResolverProvider.get(), drModeHeaderStateProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<Context> contextProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<DrModeHeaderState> drModeHeaderStateProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(contextProvider, authInterceptorProvider, drEndpointResolverProvider, drModeHeaderStateProvider);
  }

  /**
   * Accepts already resolved dependencies, so the client can be built without going through the
   * providers.
   */
  public static OkHttpClient provideOkHttpClient(Context context,
      AuthInterceptor authInterceptor, DrEndpointResolver drEndpointResolver,
      DrModeHeaderState drModeHeaderState) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(context, authInterceptor, drEndpointResolver, drModeHeaderState));
  }
}
