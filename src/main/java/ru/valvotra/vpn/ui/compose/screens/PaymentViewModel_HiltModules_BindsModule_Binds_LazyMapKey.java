/*
 * Names PaymentViewModel's lazy map key as a string, and keepFieldType keeps that type referenced.
 */
package ru.valvotra.vpn.ui.compose.screens;

public final class PaymentViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PaymentViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.valvotra.vpn.ui.compose.screens.PaymentViewModel";
}
