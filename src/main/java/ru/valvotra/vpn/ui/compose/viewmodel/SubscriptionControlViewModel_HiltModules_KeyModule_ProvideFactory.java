/*
 * Exposes SubscriptionControlViewModel's key-set marker to Dagger as a Factory<Boolean>. Both
 * get() and the static provide() forward to KeyModule.provide(), which returns true.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SubscriptionControlViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SubscriptionControlViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SubscriptionControlViewModel_HiltModules.KeyModule.provide();
  }

  // INSTANCE is built the first time create() touches this holder. JVM class initialization allows
  // only one such instance, even when several threads call at once.
  private static final class InstanceHolder {
    private static final SubscriptionControlViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SubscriptionControlViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
