/*
 * Makes DrModeHeaderState objects for Dagger. They need no dependencies, so one shared factory
 * serves all callers.
 */
package ru.valvotra.vpn.domain.dr;

import dagger.internal.Factory;

public final class DrModeHeaderState_Factory implements Factory<DrModeHeaderState> {
  @Override
  public DrModeHeaderState get() {
    return newInstance();
  }

  public static DrModeHeaderState_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DrModeHeaderState newInstance() {
    // Every call returns a new object.
    return new DrModeHeaderState();
  }

  private static final class InstanceHolder {
    private static final DrModeHeaderState_Factory INSTANCE = new DrModeHeaderState_Factory();
  }
}
