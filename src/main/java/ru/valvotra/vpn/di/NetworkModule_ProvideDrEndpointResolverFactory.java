/*
 * Builds a DrEndpointResolver from a BootstrapCoordinator and a deferred RoadService through
 * NetworkModule. The coordinator is resolved eagerly on each get(). The RoadService provider is
 * wrapped in a Lazy, so the resolver can obtain the service only when it needs it.
 */
package ru.valvotra.vpn.di;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.bootstrap.BootstrapCoordinator;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;
import ru.valvotra.vpn.net.road.RoadService;

public final class NetworkModule_ProvideDrEndpointResolverFactory implements Factory<DrEndpointResolver> {
  private final Provider<BootstrapCoordinator> bootstrapCoordinatorProvider;

  private final Provider<RoadService> roadServiceProvider;

  public NetworkModule_ProvideDrEndpointResolverFactory(
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider,
      Provider<RoadService> roadServiceProvider) {
    this.bootstrapCoordinatorProvider = bootstrapCoordinatorProvider;
    this.roadServiceProvider = roadServiceProvider;
  }

  @Override
  public DrEndpointResolver get() {
    // DoubleCheck.lazy memoizes the first RoadService the provider returns, so one resolver sees a
    // single instance however often it reads the Lazy. Building the service waits until the Lazy
    // is first read.
    return provideDrEndpointResolver(bootstrapCoordinatorProvider.get(), DoubleCheck.lazy(roadServiceProvider));
  }

  public static NetworkModule_ProvideDrEndpointResolverFactory create(
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider,
      Provider<RoadService> roadServiceProvider) {
    return new NetworkModule_ProvideDrEndpointResolverFactory(bootstrapCoordinatorProvider, roadServiceProvider);
  }

  /**
   * Taking a Lazy rather than a RoadService lets callers pass their own deferred handle. A null
   * resolver from the module fails with a NullPointerException.
   */
  public static DrEndpointResolver provideDrEndpointResolver(
      BootstrapCoordinator bootstrapCoordinator, Lazy<RoadService> roadService) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDrEndpointResolver(bootstrapCoordinator, roadService));
  }
}
