package ru.valvotra.vpn.ui.compose.viewmodel;

/**
 * Holds the fully-qualified class name used as the lazy class key for {@link VpnViewModel}.
 */
public final class VpnViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Typed as VpnViewModel so the class is referenced directly, not just by name.
   */
  static VpnViewModel keepFieldType;

  @SuppressWarnings({"unused", "WeakerAccess"})
  public static String lazyClassKeyName =
      "ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel";
}
