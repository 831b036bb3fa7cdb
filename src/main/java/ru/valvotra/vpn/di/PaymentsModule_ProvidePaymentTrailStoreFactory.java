/*
 * Supplies a PaymentTrailStore to Dagger by calling
 * PaymentsModule.INSTANCE.providePaymentTrailStore on every request, whether through get or
 * through the static method.
 */
package ru.valvotra.vpn.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.valvotra.vpn.data.repository.PaymentTrailStore;

public final class PaymentsModule_ProvidePaymentTrailStoreFactory implements Factory<PaymentTrailStore> {
  @Override
  public PaymentTrailStore get() {
    return providePaymentTrailStore();
  }

  public static PaymentsModule_ProvidePaymentTrailStoreFactory create() {
    // The factory holds no state, so all callers share one object, which is built on the first
    // create call.
    return InstanceHolder.INSTANCE;
  }

  public static PaymentTrailStore providePaymentTrailStore() {
    // Throws instead of passing on a null store.
    return Preconditions.checkNotNullFromProvides(PaymentsModule.INSTANCE.providePaymentTrailStore());
  }

  private static final class InstanceHolder {
    private static final PaymentsModule_ProvidePaymentTrailStoreFactory INSTANCE = new PaymentsModule_ProvidePaymentTrailStoreFactory();
  }
}
