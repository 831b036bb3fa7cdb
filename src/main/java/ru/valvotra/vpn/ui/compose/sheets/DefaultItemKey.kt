package ru.valvotra.vpn.ui.compose.sheets

/**
 * Значение по умолчанию: null для любого элемента.
 */
internal object DefaultItemKey : Function1<Any?, Nothing?> {
  /**
   * Ignores its argument and always returns null.
   */
  public override fun invoke(p1: Any?): Nothing? = null
}
