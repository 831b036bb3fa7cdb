/*
 * Returns the PlansCachePersistence that OfflineModule builds with no inputs. The factory has no
 * fields, so create() always hands back the one shared holder instance, while each get() still
 * calls the module.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.data.repository.PlansCachePersistence;

public final class OfflineModule_ProvidePlansCachePersistenceFactory implements Factory<PlansCachePersistence> {
  @Override
  public PlansCachePersistence get() {
    return providePlansCachePersistence();
  }

  public static OfflineModule_ProvidePlansCachePersistenceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PlansCachePersistence providePlansCachePersistence() {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.providePlansCachePersistence());
  }

  /**
   * The nested holder delays creating that instance until create() first reads it. JVM class
   * initialization runs the creation exactly once.
   */
  private static final class InstanceHolder {
    private static final OfflineModule_ProvidePlansCachePersistenceFactory INSTANCE = new OfflineModule_ProvidePlansCachePersistenceFactory();
  }
}
