package ru.valvotra.vpn.ui.compose.viewmodel;

/**
 * Holds the fully-qualified class name used as the lazy class key for {@link SupportViewModel}.
 */
public final class SupportViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Typed as SupportViewModel so the class is referenced directly, not just named.
   */
  static SupportViewModel keepFieldType;

  @SuppressWarnings({"unused", "WeakerAccess"})
  public static String lazyClassKeyName =
      "ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel";
}
