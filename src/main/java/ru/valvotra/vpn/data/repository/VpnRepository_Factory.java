/*
 * Assembles VpnRepository from ten dependencies: a Context, the bootstrap coordinator, a
 * subscription cache, server body and snapshot stores, the user profile cache, a
 * DrEndpointResolver and three OkHttpClient providers. get resolves nine of them immediately and
 * in parameter order. It wraps the main client provider in a Lazy, so the repository is
 * constructed before that client exists. A bootstrap client slot also feeds
 * BootstrapCoordinator_Factory; whether both receive one shared object depends on the providers
 * passed in.
 */
package ru.valvotra.vpn.data.repository;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.valvotra.vpn.bootstrap.BootstrapCoordinator;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;
import ru.valvotra.vpn.offline.ServerSnapshotStore;

public final class VpnRepository_Factory implements Factory<VpnRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<BootstrapCoordinator> bootstrapCoordinatorProvider;

  private final Provider<SubscriptionBodyCache> subscriptionBodyCacheProvider;

  /**
   * Three fields share the type OkHttpClient, so nothing at compile time stops a provider landing
   * in the wrong slot; the constructor and create must keep the bootstrap, plain, main order.
   */
  private final Provider<OkHttpClient> bootstrapClientProvider;

  private final Provider<OkHttpClient> plainClientProvider;

  private final Provider<OkHttpClient> mainClientProvider;

  private final Provider<DrEndpointResolver> drEndpointResolverProvider;

  private final Provider<ServerBodyStore> serverBodyStoreProvider;

  private final Provider<ServerSnapshotStore> serverSnapshotStoreProvider;

  private final Provider<UserProfileCache> userProfileCacheProvider;

  public VpnRepository_Factory(Provider<Context> contextProvider,
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider,
      Provider<SubscriptionBodyCache> subscriptionBodyCacheProvider,
      Provider<OkHttpClient> bootstrapClientProvider, Provider<OkHttpClient> plainClientProvider,
      Provider<OkHttpClient> mainClientProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<ServerBodyStore> serverBodyStoreProvider,
      Provider<ServerSnapshotStore> serverSnapshotStoreProvider,
      Provider<UserProfileCache> userProfileCacheProvider) {
    this.contextProvider = contextProvider;
    this.bootstrapCoordinatorProvider = bootstrapCoordinatorProvider;
    this.subscriptionBodyCacheProvider = subscriptionBodyCacheProvider;
    this.bootstrapClientProvider = bootstrapClientProvider;
    this.plainClientProvider = plainClientProvider;
    this.mainClientProvider = mainClientProvider;
    this.drEndpointResolverProvider = drEndpointResolverProvider;
    this.serverBodyStoreProvider = serverBodyStoreProvider;
    this.serverSnapshotStoreProvider = serverSnapshotStoreProvider;
    this.userProfileCacheProvider = userProfileCacheProvider;
  }

  @Override
  public VpnRepository get() {
    // DoubleCheck.lazy makes a Lazy that calls mainClientProvider.get only on its first get and
    // returns that same client afterwards. Each VpnRepository therefore sees at most one main
    // client and never causes one to be built unless it asks. Every other argument is resolved
    // here even if the repository never uses it.
    return newInstance(contextProvider.get(), bootstrapCoordinatorProvider.get(), subscriptionBodyCacheProvider.get(), bootstrapClientProvider.get(), plainClientProvider.get(), DoubleCheck.lazy(mainClientProvider), drEndpointResolverProvider.get(), serverBodyStoreProvider.get(), serverSnapshotStoreProvider.get(), userProfileCacheProvider.get());
  }

  public static VpnRepository_Factory create(Provider<Context> contextProvider,
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider,
      Provider<SubscriptionBodyCache> subscriptionBodyCacheProvider,
      Provider<OkHttpClient> bootstrapClientProvider, Provider<OkHttpClient> plainClientProvider,
      Provider<OkHttpClient> mainClientProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<ServerBodyStore> serverBodyStoreProvider,
      Provider<ServerSnapshotStore> serverSnapshotStoreProvider,
      Provider<UserProfileCache> userProfileCacheProvider) {
    return new VpnRepository_Factory(contextProvider, bootstrapCoordinatorProvider, subscriptionBodyCacheProvider, bootstrapClientProvider, plainClientProvider, mainClientProvider, drEndpointResolverProvider, serverBodyStoreProvider, serverSnapshotStoreProvider, userProfileCacheProvider);
  }

  /**
   * Takes the main client as a Lazy rather than a client, so direct callers must supply their own
   * deferred wrapper; the other nine arguments are plain objects.
   */
  public static VpnRepository newInstance(Context context,
      BootstrapCoordinator bootstrapCoordinator, SubscriptionBodyCache subscriptionBodyCache,
      OkHttpClient bootstrapClient, OkHttpClient plainClient,
      Lazy<OkHttpClient> mainClient, DrEndpointResolver drEndpointResolver,
      ServerBodyStore serverBodyStore, ServerSnapshotStore serverSnapshotStore,
      UserProfileCache userProfileCache) {
    return new VpnRepository(context, bootstrapCoordinator, subscriptionBodyCache, bootstrapClient, plainClient, mainClient, drEndpointResolver, serverBodyStore, serverSnapshotStore, userProfileCache);
  }
}
