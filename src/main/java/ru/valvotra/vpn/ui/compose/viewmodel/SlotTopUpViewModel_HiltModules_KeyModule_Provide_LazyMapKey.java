package ru.valvotra.vpn.ui.compose.viewmodel;

/**
 * Holds the fully-qualified class name used as the lazy class key for {@link SlotTopUpViewModel}.
 */
public final class SlotTopUpViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SlotTopUpViewModel keepFieldType;

  /**
   * Must equal SlotTopUpViewModel's fully-qualified name; moving or renaming the class requires
   * updating this string.
   */
  @SuppressWarnings({"unused", "WeakerAccess"})
  public static String lazyClassKeyName =
      "ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel";
}
