package ru.valvotra.vpn.ui.compose.viewmodel;

/**
 * Holds the fully-qualified class name used as the lazy class key for {@link VpnViewModel}.
 */
public final class VpnViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static VpnViewModel keepFieldType;

  /**
   * Must equal VpnViewModel's fully-qualified name; update it whenever the class moves.
   */
  @SuppressWarnings({"unused", "WeakerAccess"})
  public static String lazyClassKeyName =
      "ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel";
}
