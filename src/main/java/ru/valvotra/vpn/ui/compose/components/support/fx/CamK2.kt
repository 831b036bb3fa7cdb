/*
 * Computes one frame of a two-stroke heart animation from time t. The right route k2r is drawn
 * from D0 over D seconds, and the left route k2l starts LAG later and runs over 0.755 seconds.
 * Each arm follows its own pen while the gaze follows the midpoint of both. A click at 1.78 ends
 * the strokes and starts the rays, a laugh and beat follow at 2.62, and after 2.3 the heart
 * shrinks onto the body. Each call builds a fresh FxPose from t and the layout alone.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.max
import kotlin.math.min

object CamK2 : CamVariant(
  "cam_k2",
  DropP(0.03, 0.20, 0.28, 3.02, 0.6, 0.26, 0.50, 0.3),
  true,
  2.08,
) {
  private const val D0 = 0.98
  private const val D = 0.8
  private const val LAG = 0.045  // the left stroke trails the right one

  override val hapt: List<Pair<Double, String>> = listOf(
    0.48 to "splat",
    0.79 to "tick",
    0.98 to "tick",
    1.78 to "click",
    2.14 to "beat",
    2.62 to "beat", 2.84 to "tick",
    3.64 to "gulp",
  )

  override fun frame(t: Double, l: Lay2): CamFrame {
    val hp = emergeAt(t, p)
    val f = CamF(exitScrim(t, te))

    val at = HeartAt(g2sX(l, 0.0, 1.0, 32.0), g2sY(l, 0.0, 1.0, 1.8), 33 * l.s0, 0.0)
    val routeR = CamRoutes.k2r
    val routeL = CamRoutes.k2l
    val drawT = t - D0
    val relRm = drawT / D
    val lagT = drawT - LAG
    val idxR = routeIdx(routeR, relRm)
    // At t = 1.5 the right stroke is at 0.52 / 0.8 = 0.65 and the left at 0.475 / 0.755 ≈ 0.63.
    // Both reach the end at t = 1.78, matching the click.
    val idxL = routeIdx(routeL, lagT / 0.755)

    val rp = routeAt(routeR, idxR)
    val lp = routeAt(routeL, idxL)
    val rpx = s2gX(l, 0.0, 1.0, at.mapX(rp[0], rp[1]))
    val rpy = s2gY(l, 0.0, 1.0, at.mapY(rp[0], rp[1]))
    val lpx = s2gX(l, 0.0, 1.0, at.mapX(lp[0], lp[1]))
    val lpy = s2gY(l, 0.0, 1.0, at.mapY(lp[0], lp[1]))

    val popP = bumpD(((t - 2.34) / 0.30))

    val pose = FxPose()
    val input = pose.p
    input.t = t
    input.gear = 140 * t + 220 * c01(relRm) * (if (t < 1.78) 1.0 else 0.0)
    kindFace(pose, t, hp)
    input.happy = ch(0.0, t,
      k(hp.wake + 0.12, 0.40, 1.0, 9.0),
      k(1.78, 1.0, 1.0, 10.0))
    input.laugh = ch(0.0, t,
      k(2.62, 0.50, 1.0, 10.0),
      k(2.95, 0.0, 1.0, 9.0))
    input.heart = 1.0
    input.hGlow = ch(0.5, t, k(2.62, 1.0, 1.0, 6.0))
    input.heartScale = 1.0 + beatFx(t - 2.62) * 0.42 + beatFx(t - 2.84) * 0.20
    input.cheeks = ch(0.0, t,
      k(0.90, 0.60, 1.0, 6.0),
      k(2.62, 1.0, 1.0, 8.0))
    val rise = ss((t - 0.9) / 0.12) * 0.6 * (1.0 - ss((t - 1.78) / 0.22))
    val clickT = t - 1.78
    input.lift = rise + bumpD(clickT / 0.22) * 0.8
    input.neck = ch(0.45, t,
      k(0.90, 0.30, 0.6, 9.0),
      k(2.30, 0.40, 0.7, 8.0))
    val now = blinksFx(t, listOf(2.06 to "normal"))
    // The largest of the three values wins, so the pop term at 0.85 weight can outweigh a blink.
    input.blink = max(max(eyesOpen(t, hp.wake), now.up), popP * 0.85)
    input.blinkLow = now.low
    input.blinkBrow = now.brow
    input.blinkSq = now.sq
    val ty = bodyTyOf(input)
    val head = headGeomOf(input)
    // look at the middle of both pens, then tip the head down after 2.3s
    val lookGy = ch(0.0, t, k(hp.wake + 0.05, 1.0, 0.8, 12.0)) *
      max(-4.0, min(4.0, ((rpy + lpy) / 2 - head.y) * 0.25))
    val settleT = t - 2.30
    // Gaze tracking fades out from 2.30 over 0.20s and is replaced by a fixed 1.5 downward offset
    // that drops out after 2.90.
    input.gy = lookGy * (1.0 - ss(settleT / 0.20)) +
      ss(settleT / 0.25) * 1.5 * (1.0 - ss(((t - 2.90) / 0.10)))
    val restK = ch(0.0, t,
      k(0.82, 1.0, 0.78, 15.0),
      k(1.83, 0.0, 0.70, 11.0),
    )
    val restR = ArmDegExt(14.0, 0.0)
    val arms = cupArms()
    val recoverK = ch(0.0, t,
      k(2.55, 1.0, 0.75, 11.0),
      k(2.95, 0.0, 1.0, 9.0),
    )
    val poseR = lerpArm(restR, penArm(1.0, rpx, rpy, ty), restK)
    // Both arms share restK, so they leave rest and return to it together; the first argument, 1.0
    // or -1.0, is the only difference between the two arms.
    val poseL = lerpArm(restR, penArm(-1.0, lpx, lpy, ty), restK)
    input.armR = lerpD(poseR.deg, arms.r.deg, recoverK)
    input.extR = lerpD(poseR.ext, arms.r.ext, recoverK)
    input.armL = lerpD(poseL.deg, arms.l.deg, recoverK)
    input.extL = lerpD(poseL.ext, arms.l.ext, recoverK)
    val grip = ch(0.35, t,
      k(0.84, 0.0, 1.0, 14.0),
      k(1.84, 0.60, 0.60, 12.0),
      k(2.55, 1.0, 1.0, 12.0),
      k(2.95, 0.35, 1.0, 8.0),
    )
    input.gripR = grip
    input.gripL = grip

    // After 2.3s the heart shrinks and moves onto the body.
    val stowK = ch(0.0, t, k(2.3, 1.0, 0.9, 10.0))
    val stowX = g2sX(l, 0.0, 1.0, 32.0)
    val stowY = g2sY(l, 0.0, 1.0, 55.2)
    val stowW = l.s0 * 8.88
    // The stowed scale is stowW / at.w = 8.88 / 33 ≈ 0.27 of the drawn heart, since both widths
    // scale by l.s0.
    val inkScale = lerpD(1.0 + beatFx(t - 2.14) * 0.12, stowW / at.w, stowK)
    val fx = (stowX - at.x) * stowK
    // The target includes ty so the heart follows the body's vertical offset, and the path
    // subtracts up to l.h × 0.05, shaped by bumpD of stowK.
    val fy = (stowY + ty * l.s0 - at.y) * stowK - l.h * 0.05 * bumpD(stowK)
    // rays from the route's dip once the strokes are done
    val rays = if (t > 1.78) {
      Rays(at.mapX(DIP[0], DIP[1]), at.mapY(DIP[0], DIP[1]) - l.h * 0.006, c01(clickT / 0.24), at.w * 0.1)
    } else {
      null
    }
    val thickness = max(3.0, at.w * 0.030)
    // Ink fades over the last 14% of stowK, once the heart is nearly stowed.
    val inkOpacity = (if (t > 0.96) 1.0 else 0.0) * (1.0 - ss((stowK - 0.86) / 0.14))
    val ink = Ink(
      at,
      listOf(
        InkRoute(routeR, idxR, routeIdx(routeR, lagT / D), thickness),
        InkRoute(routeL, idxL, routeIdx(routeL, (lagT - LAG) / 0.755), thickness),
      ),
      1.0 - ss(clickT / 0.25),
      1.0 - ss((t - 2.0) / 0.30) * 0.6,
      InkFill(ch(0.0, t, k(1.84, 1.0, 0.72, 9.0)), 0.0, 1.0, 1.0),
      inkScale,
      fx,
      fy,
      inkOpacity,
      rays = rays,
    )
    return CamFrame(f, pose, emptyList(), hp, ink, forceR = restK > 0.02, forceL = restK > 0.02)
  }
}
