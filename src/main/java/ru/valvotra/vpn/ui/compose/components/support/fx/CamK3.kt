/*
 * Builds a timed heart scene for any time t as pure functions of t and the layout. From 0 to 0.22
 * the pen sits at the source. Until D0 it flies to the heart's DIP point. It then follows route k3
 * for D seconds, until 1.52. The heart beats at 2.08 and 2.32, and at 2.52 it bursts into twelve
 * hearts. Both blob and frame place everything through the heart from heartOf.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Вариант k3: перо вылетает из источника, обводит сердце по маршруту k3,
 * затем сердце бьётся и разлетается сердечками.
 */
object CamK3 : CamVariant(
    id = "cam_k3",
    p = DropP(0.030, 1.560, 0.30, 3.14, 0.55, 0.26, 0.5, 0.30),
    kind = true,
    hero = 2.1,
) {
    /** Начало обхода маршрута k3. */
    private const val D0 = 0.42

    /** Длительность обхода маршрута k3. */
    private const val D = 1.1

    /**
     * Built on first access. The second tick comes from cuspTime over k3 with the same D0 and D
     * that penPosition uses, and the beat times match heartScale and zoom.
     */
    override val hapt: List<Pair<Double, String>> by lazy {
        listOf(
            0.42 to "tick",
            cuspTime(CamRoutes.k3, D0, D, true) to "tick",
            1.52 to "click",
            1.58 to "gulp",
            1.86 to "splat",
            2.08 to "beat",
            2.32 to "beat",
            2.52 to "heavy",
            3.76 to "gulp",
        )
    }

    /** The big heart sits in the upper part of the screen, centred horizontally. */
    fun heartOf(l: Lay2) = HeartAt(l.w / 2, l.h * 0.215, minOf(l.w * 0.56, l.h * 0.26), 0.0)

    /** Где облачко перо в t (в пикселях экрана). */
    private fun penPosition(t: Double, l: Lay2): DoubleArray {
        // Returns x, y and a size. When the size is under 0.4, blob draws nothing.
        val h = heartOf(l)
        val hx = h.mapX(DIP[0], DIP[1]); val hy = h.mapY(DIP[0], DIP[1])
        // A camera source places the pen 12 px below it; otherwise y is fixed at 8.
        val srcX = l.src.x; val srcY = if (l.src.cam) l.src.y + 12.0 else 8.0
        if (t < 0.22) {   // покачивается уже на руке
            val k = stepResp(t - 0.03, 0.62, 15.0)
            return doubleArrayOf(srcX, srcY, k * 9.5)
        }
        // k runs from 0 to 1 over 0.22–0.42. x eases by ss(k) but y by k², so at k = 0.5 y has
        // covered only a quarter of the drop.
        if (t < 0.42) {   // летит в круг-рамку
            val k = c01((t - 0.22) / (D0 - 0.22))
            return doubleArrayOf(lerpD(srcX, hx, ss(k)), lerpD(srcY, hy, k * k), 9.5)
        }
        // Route progress is 0 at t = 0.42 and 1 at 1.52; t = 0.97 gives 0.5. Route points are in
        // heart space, mapped to pixels.
        val p = routeAt(CamRoutes.k3, routeIdx(CamRoutes.k3, (t - D0) / D))
        return doubleArrayOf(h.mapX(p[0], p[1]), h.mapY(p[0], p[1]), 9.5)
    }

    override fun blob(t: Double, l: Lay2): Blob {
        // From p.tF (1.56) on, blobAt takes over. Until p.te it gets a copy of the layout whose
        // source is non-camera and which carries the heart's DIP point.
        if (t >= p.tF) {
            val h = heartOf(l)
            val lh = Lay2(l.w, l.h, CamSrc(l.src.x, l.src.y, l.src.hw, false),
                h.mapX(DIP[0], DIP[1]), h.mapY(DIP[0], DIP[1]))
            return blobAt(t, if (t < p.te) lh else l, p)
        }
        val pp = penPosition(t, l)
        if (pp[2] < 0.4) return Blob.NONE
        // Velocity is a forward difference 12 ms ahead, which works because penPosition depends
        // only on t and l.
        val dt = 0.012
        val a = penPosition(t + dt, l)
        val vx = (a[0] - pp[0]) / dt;
        val vy = (a[1] - pp[1]) / dt
        val speed = hypot(vx, vy);
        // The stretch caps at 1.55 from 770 px/s. At 700 px/s, sq = 1.5: width size/√1.5, height
        // size·√1.5, same product.
        val sq = 1.0 + minOf(0.55, speed / 1400.0)
        // Below 5 px/s the angle is 0 rather than taken from a near-zero vector.
        return Blob(true, if (t < 0.22) "drop" else "pen", pp[0], pp[1], pp[2] / sqrt(sq), pp[2] * sqrt(sq),
            2.0, 0.0, if (speed > 5) -atan2(vx, vy) else 0.0, sin(t * 30.0) * 0.04, 0.0, 1.0)
    }

    override fun frame(t: Double, l: Lay2): CamFrame {
        val shape = emergeAt(t, p)
        val exitSc = CamF(exitScrim(t, te))

        val h = heartOf(l)
        val pose = FxPose()
        val armRsh = ch(14.0, t, k(2.50, 40.0, 0.60, 9.0))
        var armLsh = ch(14.0, t, k(2.50, 30.0, 0.60, 9.0))
        var gripL = 0.35; var elL = 0.0; var wrL = 0.0
        // After 2.62 the left arm blends toward the wave by w.k.
        if (t > 2.62) {
            val w = waveArmFx(t - 2.62, 30.0, 0.50)
            armLsh = lerpD(armLsh, w.deg, w.k)
            elL = w.elbow; wrL = w.wrist
            gripL = lerpD(0.35, w.grip, w.k)
        }
        pose.p.t = t
        pose.p.gear = 160.0 * t
        kindFace(pose, t, shape)
        pose.p.surprise = ch(
            0.0, t,
            k(shape.wake, 0.5, 1.0, 16.0),
            k(shape.wake + 0.20, 0.0, 1.0, 10.0),
            k(2.52, 0.8, 1.0, 18.0),
            k(2.77, 0.0, 1.0, 9.0),
        )
        pose.p.happy = ch(0.0, t, k(shape.wake + 0.12, 1.0, 1.0, 9.0))
        pose.p.gx = 0.0
        pose.p.gy = ch(-4.0, t, k(2.62, -2.0, 1.0, 8.0), k(2.90, 0.0, 1.0, 8.0))
        pose.p.neck = ch(0.62, t, k(2.82, 0.45, 0.60, 9.0))
        pose.p.heart = 1.0
        pose.p.armR = armRsh
        pose.p.armL = armLsh
        pose.p.elbowL = elL
        pose.p.wristL = wrL
        pose.p.gripL = gripL
        pose.p.hGlow = ch(0.5, t, k(2.10, 1.0, 1.0, 6.0))
        pose.p.heartScale = 1.0 + beatFx(t - 2.08) * 0.20 + beatFx(t - 2.32) * 0.20
        pose.p.hop = bumpD((t - 2.52) / 0.24) * 2.2
        blink(pose, t, shape, listOf(2.92 to "normal"))

        val tf = p.tF
        // Clamped just before p.tF. The pen only steers the cord before 0.42; after that the cord
        // aims at the DIP point.
        val pen = penPosition(minOf(t, tf - 0.001), l)
        // -1.0 before the traversal starts, otherwise the same index penPosition uses.
        val routePos = if (t < 0.42) -1.0 else routeIdx(CamRoutes.k3, (t - D0) / D)

        // провод от руки до пера: до вылёта — в перо, дальше в круг
        val srcX = l.src.x; val srcY = if (l.src.cam) l.src.y else -4.0
        val tx = if (t < 0.42) pen[0] else h.mapX(DIP[0], DIP[1])
        val ty = if (t < 0.42) pen[1] else h.mapY(DIP[0], DIP[1])
        // dOut goes from 0 at tF to 1 at tF + 0.18. The second point slides from the target back
        // to the source, and the cord is null once dOut reaches 1.
        val dOut = c01((t - tf) / 0.18); val co = ss(dOut)
        val cordPts = if (dOut >= 1) null else arrayOf(
            doubleArrayOf(srcX, srcY),
            doubleArrayOf(lerpD(srcX, tx, 1 - co), lerpD(srcY, ty, 1 - co)),
        )

        // после удара сердце разлетается двенадцатью сердечками
        val parts = ArrayList<Part>()
        if (t >= 2.52) {
            val dt = t - 2.52
            for (i in 0..11) {
                // Because 7 and 12 share no factor, i*7 % 12 hits each of 0..11 once, so every
                // mass step from 0/11 to 11/11 is used exactly once. For example, i = 1 gives
                // 7/11.
                val mass = (i * 7 % 12) / 11.0; val mk = 0.6 + 0.8 * mass
                val big = i % 3 == 0; val tiny = i % 3 == 2
                // Angles fan out 29° per index around -90° with a ±7° zigzag. i = 0 gives -256.5°
                // and i = 11 gives 76.5°.
                val ang = (-90 + (i - 5.5) * 29.0 + if (i % 2 == 0) -7.0 else 7.0) * PI / 180.0
                val rad = l.w * (1.15 + 0.6 * (1 - mass)) * (if (big) 1.25 else if (tiny) 0.7 else 1.0)
                val k = 3.2 / mk
                // blast tends to 1/k, so a part stops at rad·mk/3.2 and heavier parts fly farther.
                val blast = (1 - exp(-k * dt)) / k
                // The y offset 0.75·h·dt² grows quadratically, pulling parts down the screen.
                val hopY = 0.5 * l.h * 1.5 * dt * dt * (if (tiny) 0.6 else 1.0)
                parts += Part("heart",
                    h.x + cos(ang) * rad * blast, h.y + sin(ang) * rad * blast * 0.85 + hopY,
                    0.13 * (h.w / 14.8) * cbrt(mk) * (if (big) 1.5 else if (tiny) 0.65 else 1.0)
                        * c01(dt / 0.05),
                    (i - 5.5) * 8.0, 1 - ss((dt - 0.42) / 0.40), false, tiny)
            }
        }
        // dTear spans 1.52–1.94 and is passed on only while strictly inside that range.
        val dTear = c01((t - 1.52) / 0.42)
        val cord = InkCord(CamRoutes.k3, routePos, cordPts,
            (1 - ss((t - 2.30) / 0.20)) * ss((t - 0.05) / 0.10),
            if (dTear > 0 && dTear < 1) dTear else 0.0, bumpD(dTear),
        )
        val fill = InkFill(1.0, 0.0,
            ch(0.0, t, k(1.6400000000000001, 1.0, 0.5, 11.0)),
            if (t > 1.52) 1.0 else 0.0)
        val ink = Ink(h, fill = fill,
            zoom = (1 + beatFx(t - 2.08) * 0.12 + beatFx(t - 2.32) * 0.12)
                * (1 + ss((t - 2.52 + 0.06) / 0.06) * 0.14),
            o = 1 - ss((t - 2.52) / 0.05),
            cord = cord)
        return CamFrame(exitSc, pose, parts, shape, ink)
    }
}
