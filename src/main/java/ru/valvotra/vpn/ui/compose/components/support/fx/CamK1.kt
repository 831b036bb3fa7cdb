/*
 * Computes one frame of a heart-ink animation from time t. CamRoutes.k1 is inked from D0 over D
 * seconds while the gaze and right arm follow the pen tip. Heartbeats at 2.36 and 2.58 pulse the
 * heart, and from 2.7 the ink grows and drifts to the screen centre. Each call builds a fresh
 * FxPose from t and the layout alone, so frames can be requested in any order. The hapt cue times
 * line up with these keys, including a cusp time taken from the same route, D0 and D.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.max
import kotlin.math.min

object CamK1 : CamVariant(
  "cam_k1",
  DropP(0.03, 0.20, 0.28, 3.18, 0.6, 0.26, 0.50, 0.3),
  true,
  2.3,
) {
  private const val D0 = 0.98   // heart-ink begins drawing
  private const val D = 1.0     // duration of the heart-ink route
  /** Haptic cues as (time, kind). */
  override val hapt: List<Pair<Double, String>> by lazy { listOf(
    0.48 to "splat",
    0.79 to "tick",
    0.98 to "tick",
    cuspTime(CamRoutes.k1, D0, D, true) to "tick",   // heart-ink cusp
    1.98 to "click",
    2.36 to "beat", 2.58 to "beat",
    2.72 to "rise",
    2.98 to "heavy",
    3.80 to "gulp",
  ) }

  override fun frame(t: Double, l: Lay2): CamFrame {
    val hp = emergeAt(t, p)
    val w = l.w
    val h = l.h
    val theme = CamF(
      exitScrim(t, te),
      // one camera dip after the route reveal
      ez = ch(1.0, t,
        k(2.72, 1.04, 0.70, 8.0),
        k(3.00, 1.00, 1.00, 8.0),
      ),
    )

    val at = HeartAt(g2sX(l, 0.0, 1.0, 38.5), g2sY(l, 0.0, 1.0, 1.5), 36 * l.s0, -6.0)
    val route = CamRoutes.k1
    // drawP is route progress: it is negative before D0, 0.5 at t = 1.48 and past 1.0 after 1.98.
    val drawT = t - D0
    val drawP = drawT / D
    val headIdx = routeIdx(route, drawP)
    // the ink tail trails the pen by 0.05s
    val tailIdx = routeIdx(route, (drawT - 0.05) / D)
    val tip = routeAt(route, headIdx)
    val tipX = at.mapX(tip[0], tip[1])
    val tipY = at.mapY(tip[0], tip[1])
    // The tip is mapped from route space to screen by the heart anchor, then back to grid units so
    // that the gaze, tilt and arm code can compare it with head and body geometry.
    val penX = s2gX(l, 0.0, 1.0, tipX)
    val penY = s2gY(l, 0.0, 1.0, tipY)
    val arms = cupArms()
    val rise = ss((t - 0.9) / 0.12) * 0.7
    val lift = rise * (1.0 - ss((t - 2.0) / 0.15))

    val pose = FxPose()
    val input = pose.p
    input.t = t
    // Gear turns at 140 per second plus up to 260 more scaled by drawing progress; the extra term
    // is cut at 1.98.
    input.gear = 140 * t + 260 * c01(drawP) * (if (t < 1.98) 1.0 else 0.0)
    kindFace(pose, t, hp)
    input.happy = ch(0.0, t,
      k(hp.wake + 0.12, 0.45, 1.0, 9.0),
      k(0.98, 0.15, 1.0, 8.0),
      k(2.0, 1.0, 1.0, 9.0))
    input.heart = 1.0
    input.hGlow = ch(0.5, t, k(2.0, 1.0, 1.0, 6.0))
    input.heartScale = 1.0 + beatFx(t - 2.36) * 0.18 + beatFx(t - 2.58) * 0.18
    input.lift = lift
    input.neck = ch(0.45, t,
      k(0.9, 0.62, 0.6, 9.0),
      k(2.1, 0.50, 0.7, 8.0))
    blink(pose, t, hp, listOf(2.22 to "normal"))

    val bodyTy = bodyTyOf(input)
    val head = headGeomOf(input)
    // from 2.08 the gaze goes back to the heart itself instead of the pen
    val lookX = if (t < 2.08) penX else s2gX(l, 0.0, 1.0, at.x)
    val lookY = if (t < 2.08) penY else s2gY(l, 0.0, 1.0, at.y)
    val gatherK = ch(0.0, t, k(hp.wake + 0.05, 1.0, 0.8, 12.0))
    // Gaze offsets are clamped to ±5 horizontally and ±4 vertically; a pen 20 grid units right of
    // the head gives 6, which is clamped to 5.
    input.gx = max(-5.0, min(5.0, (lookX - head.x) * 0.3)) * gatherK
    input.gy = gatherK * max(-4.0, min(4.0, (lookY - head.y) * 0.22))
    input.tilt = ch(0.0, t, k(0.88, 1.0, 1.0, 10.0), k(2.05, 0.0, 0.8, 9.0)) *
      max(-6.0, min(6.0, (penX - 34) * 0.2))

    val restR = ArmDegExt(14.0, 0.0)
    val restArmK = ch(0.0, t,
      k(0.82, 1.0, 0.78, 15.0),
      k(2.02, 0.0, 0.72, 11.0),
    )
    val poseR = lerpArm(restR, penArm(1.0, penX, penY, bodyTy), restArmK)
    val emptyK = ch(0.0, t,
      k(2.66, 1.0, 0.55, 12.0),
      k(3.00, 0.0, 0.90, 9.0),
    )
    val recoverK = ch(0.0, t,
      k(2.12, 1.0, 0.80, 10.0),
      k(3.05, 0.0, 1.0, 9.0),
    )
    // the right arm only goes to the cup pose once it has left the pen
    val cupK = recoverK * (1.0 - restArmK)
    // These are nested blends: the pen or rest pose moves toward the cup pose by cupK, then toward
    // 128° with extension 0.45 by emptyK, which is keyed from 2.66 to 3.00.
    input.armR = lerpD(lerpD(poseR.deg, arms.r.deg, cupK), 128.0, emptyK)
    input.extR = lerpD(lerpD(poseR.ext, arms.r.ext, cupK), 0.45, emptyK)
    input.gripR = lerpD(ch(0.35, t,
      k(0.84, 0.0, 1.0, 14.0),
      k(2.04, 0.35, 1.0, 10.0),
    ), 1.0, emptyK)
    input.armL = lerpD(ch(14.0, t,
      k(2.12, arms.l.deg, 0.8, 10.0),
      k(3.05, 14.0, 1.0, 8.0),
    ), 128.0, emptyK)
    input.extL = lerpD(ch(0.0, t,
      k(2.12, arms.l.ext, 1.0, 10.0),
      k(3.05, 0.0, 1.0, 8.0),
    ), 0.45, emptyK)
    input.gripL = lerpD(ch(0.35, t,
      k(2.12, 1.0, 1.0, 12.0),
      k(3.05, 0.35, 1.0, 8.0),
    ), 1.0, emptyK)
    val pickupDip = kick(t - 2.68, 15.0)
    input.crouch = pickupDip * 0.30

    // From 2.7s the inked heart grows and travels to the screen centre.
    val exitP = if (t > 2.7) c01((t - 2.7) / 0.32) else 0.0
    val exitScale = 1.0 + 2.6 * exitP * exitP
    val breatheK = 1.0 - ss((exitP - 0.55) / 0.45)
    val setBreathe = 1.0 + beatFx(t - 2.36) * 0.13 + beatFx(t - 2.58) * 0.13
    val heartScale = setBreathe * exitScale
    val inkDx = (w / 2 - at.x) * exitP
    val inkDy = (0.40 * h - at.y) * exitP
    // Ink stays hidden until 0.96, just before the pen starts at D0.
    val inkOpacity = breatheK * (if (t > 0.96) 1.0 else 0.0)
    val ink = Ink(
      at,
      listOf(InkRoute(route, headIdx, tailIdx, max(3.0, at.w * 0.032))),
      1.0 - ss((drawT - D) / 0.25),
      1.0 - ss((t - 2.25) / 0.30) * 0.55,
      InkFill(
        ch(0.0, t, k(2.0, 1.0, 0.72, 8.5)),
        11 * kick(t - 2.06, 9.0, 0.28),
        1.0,
        1.0,
      ),
      heartScale,
      inkDx,
      inkDy,
      inkOpacity,
    )
    // forceR stays set while the right arm still carries more than 0.02 of the pen pose weight.
    return CamFrame(theme, pose, emptyList(), hp, ink, forceR = restArmK > 0.02)
  }
}
