/*
 * Fixed testTag strings for the payments screen, used to locate its elements. Every tag shares the
 * payments_ prefix, and card(id) appends the method id, so card(7) gives payments_card_7.
 */
package ru.valvotra.vpn.ui.compose.subscription

/**
 * Стабильные testTag-и экрана платежей.
 */
object PaymentsTags {
  /**
   * Changing a value breaks any lookup that uses the old string. The values must stay distinct so
   * that each tag matches only its own element.
   */
  const val HERO = "payments_hero"
  const val LANE = "payments_lane"
  const val POCKET = "payments_pocket"
  const val TOGGLE = "payments_toggle"
  const val ADD_CARD = "payments_add_card"
  const val ADD_INFO = "payments_add_info"
  const val CHARGE_ROW = "payments_charge_row"
  const val HISTORY = "payments_history"
  const val REFRESH_METHODS = "payments_refresh_methods"
  const val REFRESH_HISTORY = "payments_refresh_history"
  const val ERROR = "payments_error"
  const val MORE = "payments_more"
  const val POPUP = "payments_popup"
  const val POPUP_SCRIM = "payments_popup_scrim"
  const val HINT = "payments_hint"
  const val NOTICE = "payments_notice"
  const val HERO_SLOT = "payments_hero_slot"

  /**
   * Тег плитки метода с идентификатором [id].
   */
  fun card(id: Int): String = "payments_card_$id"
}
