/*
 * Supplies a ChargeMarkerStore to Dagger by calling
 * PaymentsModule.INSTANCE.provideChargeMarkerStore on every request, whether through get or
 * through the static method.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.data.repository.ChargeMarkerStore;

public final class PaymentsModule_ProvideChargeMarkerStoreFactory implements Factory<ChargeMarkerStore> {
  @Override
  public ChargeMarkerStore get() {
    return provideChargeMarkerStore();
  }

  public static PaymentsModule_ProvideChargeMarkerStoreFactory create() {
    // The factory holds no state, so all callers share one object, which is built on the first
    // create call.
    return InstanceHolder.INSTANCE;
  }

  public static ChargeMarkerStore provideChargeMarkerStore() {
    // Throws instead of passing on a null store.
    return Preconditions.checkNotNullFromProvides(PaymentsModule.INSTANCE.provideChargeMarkerStore());
  }

  private static final class InstanceHolder {
    private static final PaymentsModule_ProvideChargeMarkerStoreFactory INSTANCE = new PaymentsModule_ProvideChargeMarkerStoreFactory();
  }
}
