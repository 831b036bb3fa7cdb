/*
 * Builds a PressKeys through PaymentsModule.INSTANCE, feeding it a PaymentTrailStore taken from
 * the injected provider. Because the factory holds that provider, each create call makes a new
 * factory object rather than sharing one.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.PaymentTrailStore;
import ru.valvotra.vpn.pay.PressKeys;

public final class PaymentsModule_ProvidePressKeysFactory implements Factory<PressKeys> {
  private final Provider<PaymentTrailStore> trailProvider;

  public PaymentsModule_ProvidePressKeysFactory(Provider<PaymentTrailStore> trailProvider) {
    this.trailProvider = trailProvider;
  }

  @Override
  public PressKeys get() {
    // The trail store is fetched from the provider on each get and is not kept here.
    return providePressKeys(trailProvider.get());
  }

  public static PaymentsModule_ProvidePressKeysFactory create(
      Provider<PaymentTrailStore> trailProvider) {
    return new PaymentsModule_ProvidePressKeysFactory(trailProvider);
  }

  public static PressKeys providePressKeys(PaymentTrailStore trail) {
    // A null PressKeys from the module throws.
    return Preconditions.checkNotNullFromProvides(PaymentsModule.INSTANCE.providePressKeys(trail));
  }
}
