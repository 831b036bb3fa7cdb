package ru.valvotra.vpn.ui.compose.viewmodel;

/**
 * Holds the fully-qualified class name used as the lazy class key for {@link SubscriptionControlViewModel}.
 */
public final class SubscriptionControlViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SubscriptionControlViewModel keepFieldType;

  /**
   * Must match SubscriptionControlViewModel's fully-qualified name exactly; update it when the
   * class moves.
   */
  @SuppressWarnings({"unused", "WeakerAccess"})
  public static String lazyClassKeyName =
      "ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel";
}
