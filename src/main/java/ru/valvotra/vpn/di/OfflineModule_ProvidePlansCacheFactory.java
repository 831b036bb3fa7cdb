/*
 * Produces a PlansCache by handing a PlansCachePersistence and a Json instance to the
 * OfflineModule singleton. Both are resolved from their providers on every get(), persistence
 * first. The static method then calls the module and throws NullPointerException on a null cache.
 * The factory holds only the two providers and no cache of its own.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import ru.valvotra.vpn.data.repository.PlansCache;
import ru.valvotra.vpn.data.repository.PlansCachePersistence;

public final class OfflineModule_ProvidePlansCacheFactory implements Factory<PlansCache> {
  private final Provider<PlansCachePersistence> persistenceProvider;

  private final Provider<Json> jsonProvider;

  public OfflineModule_ProvidePlansCacheFactory(
      Provider<PlansCachePersistence> persistenceProvider, Provider<Json> jsonProvider) {
    this.persistenceProvider = persistenceProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public PlansCache get() {
    return providePlansCache(persistenceProvider.get(), jsonProvider.get());
  }

  public static OfflineModule_ProvidePlansCacheFactory create(
      Provider<PlansCachePersistence> persistenceProvider, Provider<Json> jsonProvider) {
    return new OfflineModule_ProvidePlansCacheFactory(persistenceProvider, jsonProvider);
  }

  /**
   * Builds the cache straight from resolved arguments, so no factory is needed when they are
   * already at hand.
   */
  public static PlansCache providePlansCache(PlansCachePersistence persistence, Json json) {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.providePlansCache(persistence, json));
  }
}
