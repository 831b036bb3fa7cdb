package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import kotlin.math.roundToInt

/**
 * Локальное состояние экрана платежей. [order] — локальный порядок карт; [menuFor] — карта
 * с открытым меню действий; [confirming] — режим подтверждения в меню; [addOpen] — открыта
 * подсказка «+».
 */
class PaymentsUi(staleLoad: Int? = null) {
  val scroll: ScrollState = ScrollState(0)

  val staleLoad: Int? = staleLoad
  var order: List<Int>? by mutableStateOf(null)

  var menuFor: Int? by mutableStateOf(null)
  var confirming by mutableStateOf(false)

  var addOpen by mutableStateOf(false)

  /** Открыта ли история зарядов. */
  var historyOpen by mutableStateOf(false)

  var litKey by mutableIntStateOf(0)

  var fly by mutableStateOf<Fly?>(null)

  var lastUnlink by mutableStateOf<Boolean?>(null)

  // Границы плиток карт по идентификатору.
  val cards = HashMap<Int, Rect>()
  var menuCard by mutableStateOf<Rect?>(null)

  var layerAt by mutableStateOf(Offset.Zero)

  /** Координаты подписи блока оплат — цель для [scrollToPays]. */
  var paysCaption: LayoutCoordinates? = null

  /** Счётчик, увеличиваемый в [showHistory]. */
  var paysScroll by mutableIntStateOf(0)

  /** Нижняя граница шапки в координатах корня. */
  var headerBottom: Float = 0f

  fun showHistory(open: Boolean) {
    historyOpen = open
    // The counter grows even when open is unchanged, so every call is a new value for observers.
    paysScroll++
  }

  /**
   * Прокручивает экран так, чтобы [paysCaption] оказалась на [gapPx] ниже [headerBottom];
   * ничего не делает, если подпись не прикреплена или сдвиг не нужен.
   */
  suspend fun scrollToPays(gapPx: Float) {
    // Without attached coordinates positionInRoot has no position to report, so the call returns.
    val c = paysCaption?.takeIf { it.isAttached } ?: return
    // Moves by the caption's distance from the target line, clamped to the scrollable range.
    // Example: value 200, caption at y 500, headerBottom 100, gap 16 gives 584.
    val target = (scroll.value + (c.positionInRoot().y - headerBottom - gapPx).roundToInt())
            .coerceIn(0, scroll.maxValue)
    if (target != scroll.value) scroll.animateScrollTo(target, tween(PAYS_SCROLL_MS, easing = FastOutSlowInEasing))
  }

  /** Запоминает границы карты; обновляет [menuCard], если меню открыто для неё. */
  fun placeCard(id: Int, rect: Rect) {
    cards[id] = rect
    if (menuFor == id) menuCard = rect
  }

  fun openMenu(id: Int, confirm: Boolean) {
    // Null until placeCard has stored bounds for this id; placeCard then fills it in.
    menuCard = cards[id]
    menuFor = id
    confirming = confirm
    // The "+" hint and an action menu are never left open together by this call.
    addOpen = false
  }

  fun closeMenu() {
    menuFor = null
    confirming = false
  }
}
