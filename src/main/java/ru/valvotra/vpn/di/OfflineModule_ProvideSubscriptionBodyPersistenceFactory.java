/*
 * Provides the SubscriptionBodyPersistence that OfflineModule makes without inputs, the type the
 * cache and server body store factories take. create() returns a stateless shared factory from a
 * nested holder, while get() calls the module each time and rejects null.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.data.repository.SubscriptionBodyPersistence;

public final class OfflineModule_ProvideSubscriptionBodyPersistenceFactory implements Factory<SubscriptionBodyPersistence> {
  @Override
  public SubscriptionBodyPersistence get() {
    return provideSubscriptionBodyPersistence();
  }

  public static OfflineModule_ProvideSubscriptionBodyPersistenceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SubscriptionBodyPersistence provideSubscriptionBodyPersistence() {
    return Preconditions.checkNotNullFromProvides(OfflineModule.INSTANCE.provideSubscriptionBodyPersistence());
  }

  /**
   * The holder creates the shared factory the first time create() reads it, once, under JVM
   * class-initialization rules.
   */
  private static final class InstanceHolder {
    private static final OfflineModule_ProvideSubscriptionBodyPersistenceFactory INSTANCE = new OfflineModule_ProvideSubscriptionBodyPersistenceFactory();
  }
}
