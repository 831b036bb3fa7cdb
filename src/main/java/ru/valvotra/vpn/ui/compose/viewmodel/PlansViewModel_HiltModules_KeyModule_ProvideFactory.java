/*
 * Exposes KeyModule.provide for PlansViewModel as a Dagger factory, so get always returns true
 * boxed as a Boolean.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import dagger.internal.Factory;

public final class PlansViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PlansViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so one shared instance is created on first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlansViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PlansViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlansViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
