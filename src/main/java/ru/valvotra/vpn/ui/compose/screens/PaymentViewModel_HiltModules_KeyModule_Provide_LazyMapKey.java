/*
 * Names the lazy map key for the key module, and keepFieldType keeps PaymentViewModel referenced.
 */
package ru.valvotra.vpn.ui.compose.screens;

public final class PaymentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PaymentViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.valvotra.vpn.ui.compose.screens.PaymentViewModel";
}
