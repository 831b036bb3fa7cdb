/*
 * Constructs the RoadService from a Context and a BootstrapCoordinator through
 * NetworkModule.provideRoadService. On each get() both inputs are resolved from their providers,
 * Context first, and passed to the static method, which guards against a null service.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.bootstrap.BootstrapCoordinator;
import ru.valvotra.vpn.net.road.RoadService;

public final class NetworkModule_ProvideRoadServiceFactory implements Factory<RoadService> {
  private final Provider<Context> contextProvider;

  private final Provider<BootstrapCoordinator> bootstrapCoordinatorProvider;

  public NetworkModule_ProvideRoadServiceFactory(Provider<Context> contextProvider,
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider) {
    this.contextProvider = contextProvider;
    this.bootstrapCoordinatorProvider = bootstrapCoordinatorProvider;
  }

  @Override
  public RoadService get() {
    // Both dependencies are resolved eagerly here. No Lazy wraps the coordinator, unlike the
    // RoadService handle in the resolver factory.
    return provideRoadService(contextProvider.get(), bootstrapCoordinatorProvider.get());
  }

  public static NetworkModule_ProvideRoadServiceFactory create(Provider<Context> contextProvider,
      Provider<BootstrapCoordinator> bootstrapCoordinatorProvider) {
    return new NetworkModule_ProvideRoadServiceFactory(contextProvider, bootstrapCoordinatorProvider);
  }

  /**
   * The module call runs on every invocation. A null result throws NullPointerException rather
   * than reaching the caller.
   */
  public static RoadService provideRoadService(Context context,
      BootstrapCoordinator bootstrapCoordinator) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRoadService(context, bootstrapCoordinator));
  }
}
