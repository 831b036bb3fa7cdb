package ru.valvotra.vpn.ui.compose.viewmodel;

/**
 * Holds the fully-qualified class name used as the lazy class key for {@link SubscriptionControlViewModel}.
 */
public final class SubscriptionControlViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Typed as the view model, so the class is referenced directly, not only by name.
   */
  static SubscriptionControlViewModel keepFieldType;

  @SuppressWarnings({"unused", "WeakerAccess"})
  public static String lazyClassKeyName =
      "ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel";
}
