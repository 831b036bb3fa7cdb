/*
 * Holds NewsViewModel's qualified name as a string key, plus a field of that type.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

public final class NewsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel";

  static NewsViewModel keepFieldType;
}
