/*
 * Holds PlansViewModel's qualified name as a string key, plus a field of that type.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

public final class PlansViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel";

  static PlansViewModel keepFieldType;
}
