/*
 * Supplies Dagger with the true marker that KeyModule.provide() returns for SlotTopUpViewModel,
 * through one shared factory instance.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import dagger.internal.Factory;

public final class SlotTopUpViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SlotTopUpViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SlotTopUpViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE only when create() first touches this holder, and class initialization
   * keeps that to a single instance across threads.
   */
  private static final class InstanceHolder {
    private static final SlotTopUpViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SlotTopUpViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
