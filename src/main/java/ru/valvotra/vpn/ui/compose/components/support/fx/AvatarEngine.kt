package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import ru.valvotra.vpn.ui.compose.eimi.EimiGeom
import ru.valvotra.vpn.ui.compose.eimi.EimiPoser
import ru.valvotra.vpn.ui.compose.eimi.Pose
import ru.valvotra.vpn.ui.compose.eimi.PoseInput
import ru.valvotra.vpn.ui.compose.eimi.Rng32
import ru.valvotra.vpn.ui.compose.eimi.Spring
import ru.valvotra.vpn.ui.compose.eimi.noise

/**
 * Один таймлайн: тики фиксированного шага (1/120) через аккумулятор —
 * поведение не зависит от FPS экрана. Всё случайное — из [rng],
 * засеянного [seed]. Кадры только сэмплят состояние.
 */
class AvatarEngine(seed: Int = 20102026) {
  private val rng: Rng32 = Rng32(seed)
  private var acc: Double = 0.0                 // аккумулятор (fixed step)
  var t: Double = 0.0                           // время таймлайна
    private set

  // взгляд — пружины, цель меняется событиями
  private val gx: Spring = Spring(0.0, 10.0)
  private val gy: Spring = Spring(0.0, 10.0)
  private var nextGaze: Double = 1.2            // момент следующей смены взгляда

  // веко
  var blinkKind: String? = null                 // null = ещё не моргал; иначе вид текущего моргания
    private set
  var blinkT0: Double = 0.0                     // момент начала моргания
    private set
  private var nextBlink: Double = rng.next() * 2 + 1.0  // момент следующего моргания

  // спокойный режим: без пульса сердечка и без дыхания
  var calm: Boolean = false

  // фаза дыхания (период около 3.2, с дрейфом от шума)
  private var brPh: Double = 0.0
  // фаза сердечка, период 1
  private var beatPh: Double = 0.0
  // шестерёнки — непрерывный поворот
  private var gear: Double = 0.0

  private var waveAt: Double = rng.next() * 8 + 9.0  // момент следующего взмаха рукой

  private val pose: PoseInput = PoseInput()     // reused per-frame — single render thread, no realloc

  /** Продвинуть таймлайн на [dt] реального времени шагами ровно 1/120. */
  fun advance(dt: Double) {
    acc += dt
    // Leftover time stays in acc for the next call. For example, dt = 0.02 runs two ticks of about
    // 0.00833 each and carries about 0.0033.
    while (acc >= 1.0 / 120) { tick(1.0 / 120); acc -= 1.0 / 120 }
  }

  private fun tick(dt: Double) {
    t += dt
    // взгляд / моргание — на резолюции тика
    if (t >= nextGaze) {
      if (rng.next() < 0.45) { gx.t = 0.0; gy.t = 0.0 }        // вернулся в центр
      else { gx.t = (rng.next() * 2 - 1) * 2.6 * 0.8; gy.t = (rng.next() * 2 - 1) * 2.0 * 0.7 }
      nextGaze = t + 1.2 + rng.next() * 2.4                    // глаза стреляют часто
    }
    gx.step(dt); gy.step(dt)
    if (t >= nextBlink) {
      val r = rng.next()
      // Cumulative thresholds: normal below 0.68, slow below 0.8, half below 0.88, double
      // otherwise.
      val kind = when {
        r < 0.68 -> "normal"
        r < 0.8 -> "slow"
        r < 0.88 -> "half"
        else -> "double"
      }
      blinkKind = kind
      blinkT0 = t
      // The next blink starts only after this one's full length plus at least a 1.8 pause.
      nextBlink = blinkT0 + EimiGeom.blinkTotal(kind) + 1.8 + rng.next() * 3.8
    }
    // дыхание: период плывёт вместе с шумом
    brPh += dt / ((1 + noise(t * 0.5, 13.0) * 0.15) * 3.2)
    // сердечко: ровный ритм. gear: непрерывный поворот.
    beatPh += dt
    // Gear advances about 43.2 units per second of timeline.
    gear += dt * 43.199999999999996
    // Rescheduled only after the 1.95 window that render uses has passed, so a forced wave plays
    // out fully before the next one comes 14 or more ahead.
    if (t - waveAt > 1.95) waveAt = t + 14 + rng.next() * 8
  }

  /** Состояние век на текущий момент таймлайна. */
  fun blinkNow(): EimiGeom.BlinkNow = blinkAt(t)
  fun blinkAt(at: Double): EimiGeom.BlinkNow {
    // Open eyes until the first blink fires.
    val kind = blinkKind ?: return EimiGeom.BlinkNow.NONE
    // A double blink times its first closure as a normal one.
    val k = EimiGeom.blinkKind(if (kind == "double") "normal" else kind)
    val b1 = EimiGeom.blinkOne(at - blinkT0, k)
    if (kind != "double") return b1
    // второе моргание начинается через 0.09 после конца первого
    val b2 = EimiGeom.blinkOne(at - blinkT0 - (k.close + k.hold + k.open + 0.09), EimiGeom.BLINK_SECOND)
    // Upper-lid values add up; the others take the stronger of the two blinks.
    return EimiGeom.BlinkNow(b1.up + b2.up, maxOf(b1.low, b2.low), maxOf(b1.brow, b2.brow), maxOf(b1.sq, b2.sq))
  }

  /**
   * A forced blink is followed by a fixed 2.0 pause instead of a random one.
   */
  fun forceBlink(kind: String) { blinkKind = kind; blinkT0 = t; nextBlink = blinkT0 + EimiGeom.blinkTotal(kind) + 2.0 }
  fun forceWave() { waveAt = t }

  /** Поза на текущем такте: заполняет вход и прогоняет его через EimiPoser.applyPose. */
  fun render(): Pose {
    // гауссов пик удара сердца с центром в c
    fun gg(x: Double, c: Double): Double {
      // Width 0.05: at 0.05 from the centre the peak falls to e^-1, about 0.37.
      val z = (x - c) / 0.05
      return exp(-z * z)
    }

    pose.t = t
    pose.gx = gx.x; pose.gy = gy.x
    val bl = blinkNow(); pose.blink = bl.up; pose.blinkLow = bl.low; pose.blinkBrow = bl.brow; pose.blinkSq = bl.sq
    // сердечко: двойной удар на каждом периоде, в calm — без пульса
    val ph = beatPh % 1
    // Peaks at 0.04 and 0.22 of each period. At the first peak bph is about 1, giving hGlow 0.85
    // and heartScale 1.11.
    val bph = if (calm) 0.0 else gg(ph, 0.04) + gg(ph, 0.22) * 0.6
    pose.heart = 1.0
    pose.hGlow = bph * 0.35 + 0.5
    pose.heartScale = 1.0 + bph * 0.11
    pose.breath = if (calm) 0.0 else sin(brPh * 2 * PI)
    pose.gear = gear
    pose.neck = 0.45
    pose.cheeks = 0.15
    val wp = t - waveAt
    if (wp in 0.0..1.95) {
      val w = EimiGeom.waveArm(wp, 14.0, calm)
      pose.armL = w.sh; pose.elbowL = w.el; pose.wristL = w.wr
      pose.gripL = w.grip
      pose.happy = 0.75
    } else {
      pose.armL = 14.0
      pose.elbowL = 0.0; pose.wristL = 0.0; pose.gripL = 0.35
      pose.happy = 0.35
    }
    return EimiPoser.applyPose(pose).pose
  }
}
