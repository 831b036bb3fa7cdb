/*
 * Builds a VpnViewModel for Dagger from fourteen providers, covering the application,
 * repositories, auth, caches, stores, two OkHttpClients, a DrEndpointResolver, a ChatKit and a
 * DeviceReentry. The constructor only stores the providers, so creating the factory resolves
 * nothing. get() resolves them in a fixed order and passes the values to the static newInstance,
 * which calls the VpnViewModel constructor. Thirteen providers are resolved at once. The ChatKit
 * provider is instead wrapped in a Dagger Lazy, so the view model decides whether and when a
 * ChatKit is obtained.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import android.app.Application;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.valvotra.vpn.bootstrap.BootstrapCoordinator;
import ru.valvotra.vpn.chat.ChatKit;
import ru.valvotra.vpn.data.auth.AuthTokenManager;
import ru.valvotra.vpn.data.auth.DeviceReentry;
import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.data.repository.UserProfileCache;
import ru.valvotra.vpn.data.repository.VpnRepository;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;
import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogCache;
import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore;
import ru.valvotra.vpn.offline.ServerSnapshotStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VpnViewModel_Factory implements Factory<VpnViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<VpnRepository> vpnRepositoryProvider;

  private final Provider<ApiRepository> apiRepositoryProvider;

  private final Provider<AuthTokenManager> authTokenManagerProvider;

  private final Provider<UserProfileCache> userProfileCacheProvider;

  private final Provider<BootstrapCoordinator> bootstrapCoordinatorProvider;

  // This and downloadHttpClientProvider have the same type. Only their position in constructor and
  // newInstance calls tells them apart, so swapping them compiles silently and gives each role the
  // other client.
  private final Provider<OkHttpClient> bootstrapHttpClientProvider;

  private final Provider<ServerSnapshotStore> serverSnapshotStoreProvider;

  private final Provider<AppCatalogCache> appCatalogCacheProvider;

  private final Provider<CatalogStore> appCatalogStoreProvider;

  private final Provider<DrEndpointResolver> drEndpointResolverProvider;

  // Passed to the constructor as the second OkHttpClient, after drEndpointResolver. Keep this
  // position unchanged whenever parameters are edited.
  private final Provider<OkHttpClient> downloadHttpClientProvider;

  // Never read directly in get(). It reaches the view model only through DoubleCheck.lazy, so
  // ChatKit is not resolved when the view model is built.
  private final Provider<ChatKit> chatKitProvider;

  private final Provider<DeviceReentry> deviceReentryProvider;

  // Parameters must stay in the same order as in create() and newInstance, because the two
  // OkHttpClient providers are matched by position alone.
  public VpnViewModel_Factory(Provider<Application> applicationProvider,
      Provider<VpnRepository> vpnRepositoryProvider,
      Provider<ApiRepository> apiRepositoryProvider,
      Provider<AuthTokenManager> authTokenManagerProvider,
      Provider<UserProfileCache> userProfileCacheProvider,
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider,
      Provider<OkHttpClient> bootstrapHttpClientProvider,
      Provider<ServerSnapshotStore> serverSnapshotStoreProvider,
      Provider<AppCatalogCache> appCatalogCacheProvider,
      Provider<CatalogStore> appCatalogStoreProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<OkHttpClient> downloadHttpClientProvider, Provider<ChatKit> chatKitProvider,
      Provider<DeviceReentry> deviceReentryProvider) {
    this.applicationProvider = applicationProvider;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
    this.apiRepositoryProvider = apiRepositoryProvider;
    this.authTokenManagerProvider = authTokenManagerProvider;
    this.userProfileCacheProvider = userProfileCacheProvider;
    this.bootstrapCoordinatorProvider = bootstrapCoordinatorProvider;
    this.bootstrapHttpClientProvider = bootstrapHttpClientProvider;
    this.serverSnapshotStoreProvider = serverSnapshotStoreProvider;
    this.appCatalogCacheProvider = appCatalogCacheProvider;
    this.appCatalogStoreProvider = appCatalogStoreProvider;
    this.drEndpointResolverProvider = drEndpointResolverProvider;
    this.downloadHttpClientProvider = downloadHttpClientProvider;
    this.chatKitProvider = chatKitProvider;
    this.deviceReentryProvider = deviceReentryProvider;
  }

  @Override
  public VpnViewModel get() {
    // On each call every provider except chatKitProvider is asked for a value before construction.
    // DoubleCheck.lazy wraps chatKitProvider instead: the first get() on the returned Lazy
    // resolves ChatKit, and later calls return that same cached object. This keeps ChatKit
    // resolution off the view model's construction path. Any failure in that binding also surfaces
    // only at first use, not when the view model is created.
    return newInstance(applicationProvider.get(), vpnRepositoryProvider.get(), apiRepositoryProvider.get(), authTokenManagerProvider.get(), userProfileCacheProvider.get(), bootstrapCoordinatorProvider.get(), bootstrapHttpClientProvider.get(), serverSnapshotStoreProvider.get(), appCatalogCacheProvider.get(), appCatalogStoreProvider.get(), drEndpointResolverProvider.get(), downloadHttpClientProvider.get(), DoubleCheck.lazy(chatKitProvider), deviceReentryProvider.get());
  }

  // Static entry point that wraps the given providers in a new factory. It forwards them in the
  // exact order the constructor expects.
  public static VpnViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<VpnRepository> vpnRepositoryProvider,
      Provider<ApiRepository> apiRepositoryProvider,
      Provider<AuthTokenManager> authTokenManagerProvider,
      Provider<UserProfileCache> userProfileCacheProvider,
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider,
      Provider<OkHttpClient> bootstrapHttpClientProvider,
      Provider<ServerSnapshotStore> serverSnapshotStoreProvider,
      Provider<AppCatalogCache> appCatalogCacheProvider,
      Provider<CatalogStore> appCatalogStoreProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<OkHttpClient> downloadHttpClientProvider, Provider<ChatKit> chatKitProvider,
      Provider<DeviceReentry> deviceReentryProvider) {
    return new VpnViewModel_Factory(applicationProvider, vpnRepositoryProvider, apiRepositoryProvider, authTokenManagerProvider, userProfileCacheProvider, bootstrapCoordinatorProvider, bootstrapHttpClientProvider, serverSnapshotStoreProvider, appCatalogCacheProvider, appCatalogStoreProvider, drEndpointResolverProvider, downloadHttpClientProvider, chatKitProvider, deviceReentryProvider);
  }

  // Takes an already-built Lazy<ChatKit> rather than a ChatKit, so callers bypassing get() must
  // supply the laziness themselves. Both OkHttpClient parameters are positional:
  // bootstrapHttpClient comes seventh and downloadHttpClient twelfth.
  public static VpnViewModel newInstance(Application application, VpnRepository vpnRepository,
      ApiRepository apiRepository, AuthTokenManager authTokenManager,
      UserProfileCache userProfileCache, BootstrapCoordinator bootstrapCoordinator,
      OkHttpClient bootstrapHttpClient, ServerSnapshotStore serverSnapshotStore,
      AppCatalogCache appCatalogCache, CatalogStore appCatalogStore,
      DrEndpointResolver drEndpointResolver, OkHttpClient downloadHttpClient,
      Lazy<ChatKit> chatKitLazy, DeviceReentry deviceReentry) {
    return new VpnViewModel(application, vpnRepository, apiRepository, authTokenManager, userProfileCache, bootstrapCoordinator, bootstrapHttpClient, serverSnapshotStore, appCatalogCache, appCatalogStore, drEndpointResolver, downloadHttpClient, chatKitLazy, deviceReentry);
  }
}
