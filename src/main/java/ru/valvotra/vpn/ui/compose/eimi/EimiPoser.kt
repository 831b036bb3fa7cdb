/*
 * Turns one PoseInput snapshot into a single Pose, the right and left hand tip points, and a Last
 * record of head and eye state. applyPose first gets the body's vertical offset and the head
 * geometry from EimiGeom. It then builds the legs, each eye through the local eye function, the
 * heart values and each arm through the local arm function. All of these share bodyTy, tyBob and
 * the emotion weights, which c clamps to [0, 1]. Sleep damps happy, sad, worry and surprise
 * through gEff.
 */
package ru.valvotra.vpn.ui.compose.eimi

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Чистое ядро позы: PoseInput → одна поза ([Pose]) плюс кончики рук и последний кадр.
 * Без Canvas и анимации — только геометрия.
 */
internal object EimiPoser {

    class Result(val pose: Pose, val hands: Hands, val last: Last)

    /** Обрезка в [0, 1]. */
    private fun c(x: Double): Double = max(0.0, min(1.0, x))

    /**
     * bodyTy has to be computed first, because headGeom, the legs, the spine and armGeom all take
     * it as input.
     */
    fun applyPose(p: PoseInput): Result {
        val feetS = c(p.feet)

        val bodyTy = EimiGeom.bodyTy(feetS, p.lift, p.hop, p.crouch, p.bob)
        val hg = EimiGeom.headGeom(bodyTy, p.neck, p.hide, p.surprise, p.turn,
            p.shift, p.gx, p.gy, p.lagX, p.lagY, p.proud)

        // ── тело / дыхание ──
        val turn = p.turn; val shift = p.shift
        val breath = p.breath
        val crouchC = c(p.crouch)
        val proudC = c(p.proud)
        /**
         * With breath=1, crouch=0 and proud=0 the scale is 1.018, and a full crouch takes off
         * another 0.07.
         */
        val breathS = 1 + 0.018 * breath - crouchC * 0.07 + 0.03 * proudC
        val turnHalf = (1 - Math.abs(turn) * 0.07) * (1 - breath * 0.01 + 0.05 * crouchC)
        val tyBob = shift * 0.7
        val lean = shift * 2.2 + p.lean

        // ── ноги ──
        val hop = p.hop; val lift = c(p.lift)
        val legs = ArrayList<LegPose>(2)
        /**
         * Side -1 uses index 0 of feetX, feetUp and feetRot, and side +1 uses index 1.
         */
        for ((side, i) in listOf(-1.0 to 0, 1.0 to 1)) {
            val fX = p.feetX[i]
            // Only a positive hop raises the foot, because maxOf drops negative values.
            val fY0 = EimiGeom.FOOT_Y - maxOf(0.0, hop) - p.feetUp[i]
            val hx = 32 + 5.6 * side + tyBob
            val hy = 69 + bodyTy
            val kx = (hx + fX) / 2 + side * 0.8
            // The knee is kept at least 0.5 below the hip, so a raised foot cannot pull it above
            // the hip.
            val ky = maxOf(fY0 - 4.2 + 1.1 * lift, hy + 0.5)
            legs.add(LegPose(hx, hy, kx, (hy + ky) / 2, fX, ky, fX, fY0, p.feetRot[i],
                1 + 0.08 * crouchC, 1 - 0.25 * lift))
        }

        // ══ МИМИКА ══════════════════════════════════════════════════════
        val spineX = 32 + tyBob
        val spineY = bodyTy + 45.6
        val headY = hg.y + 5.4
        val headX = hg.x
        val headAx = hg.jointX
        val headAy = hg.jointY
        val headTop = hg.top

        val sleep = c(p.sleep)
        /**
         * sleep=1 makes gEff zero, which cancels happy, sad, worry and surprise and makes openC
         * zero.
         */
        val gEff = (1 - sleep)
        /**
         * Laugh also drives the happy weight through the max.
         */
        val happyE = c(maxOf(p.happy, p.laugh) * gEff)
        val sadE = c(p.sad * gEff)
        val worryE = c(p.worry * gEff)
        val squintE = c(p.squint)
        val surpE = c(p.surprise * gEff)
        val shyE = c(p.shy)
        /**
         * curious is signed, and its sign, multiplied by side, sends the iris and lids in opposite
         * directions for each eye.
         */
        val curE = p.curious.coerceIn(-1.0, 1.0)
        val zoomE = c(p.zoom)
        val laughE = c(p.laugh)
        val t = p.t
        val focusE = c(p.focus)
        val ahaE = c(p.aha)
        val flirtE = c(p.flirt)
        val calmE = c(p.calm)

        // Общий наклон головы: любопытство, контр-поворот, смущение, гордость,
        // покачивание от смеха и флирт.
        val headTilt = p.tilt + 8 * curE - turn * 4 + 7 * shyE - 3 * proudC +
                laughE * 4 * sin(22 * t) + 6 * flirtE
        /**
         * Each brow segment starts at the head centre and reaches ±5.332 units along the head
         * tilt, converted to radians.
         */
        val brows = ArrayList<DoubleArray>(2)
        for (side in listOf(-1.0, 1.0)) {
            val r = side * 8.6 * 0.62
            val tt = PI * headTilt / 180
            brows.add(doubleArrayOf(headX, headY, headX + r * cos(tt), hg.y + 3.4 + r * sin(tt)))
        }

        // ── ГЛАЗА (на каждый глаз отдельно) ──
        val openC = (1 - 0.3 * calmE) * (1 - 0.6 * squintE) * (1 - 0.3 * sadE) *
                (1 - 0.38 * shyE) * (1 - 0.45 * proudC) * (1 - 0.22 * happyE) *
                (1 - 0.22 * focusE) * (1 - 0.3 * flirtE) * gEff
        val blink = p.blink
        val blinkLow = c(p.blinkLow)
        val blinkBrow = p.blinkBrow
        val blinkSq = c(p.blinkSq)

        val gx = p.gx * 0.42
        val gy = p.gy * 0.5
        val ping = c(p.ping)
        fun eye(side: Double, lookLX: Double, lookLY: Double, wnk: Double): EyePose {
            val wnkC = c(wnk)
            val irisX = 5 * sadE + 3 * worryE - 4 * happyE - side * curE * 5 + 2 * shyE
            val irisY = -1.2 * worryE + 1.0 * sadE - happyE * 0.8 - side * curE * 1.2 + 1 * sleep - 1.1 * surpE + laughE * 0.8 * sin(22 * t + side)
            val eyeX = side * (8.6 + zoomE * 0.5 + surpE * 0.6 - worryE * 0.6)
            val irisR = 0.05 * zoomE + 1 + surpE * 0.1 + 0.06 * ahaE
            val manX = 1 - blinkSq * 0.045
            val spark = zoomE * 0.7 + 1.55 + 0.75 * ahaE - surpE * 0.55 - focusE * 0.35 -
                    squintE * 0.3 + 0.2 * happyE + flirtE * 0.35 + shyE * 0.25
            // Here 0 means wide open and 1 means shut. With blink=0, openC=1, no wink and no
            // surprise, rawOpen is 0. With blink=1 it becomes 1, and surprise or aha can push it
            // below 0.
            val rawOpen = 1 - ((1 - blink) * openC * (1 - wnkC) + 0.12 * surpE + 0.10 * ahaE).coerceAtMost(1.14)
            val lidTilt = 12 * sadE + 8 * worryE - 5 * curE * side - 3 * proudC + 7 * shyE -
                    5 * focusE + (if (side > 0.0) -4.0 else 6.0) * flirtE
            // max (не сумма) — независимые эмоции
            val lowLid = maxOf(blinkLow, 0.7 * happyE, 0.85 * laughE, 0.25 * shyE,
                0.45 * proudC, 0.3 * flirtE, 0.25 * focusE, squintE * 0.4, sleep * 0.6,
                wnkC * 0.35)
            // The stronger of these cheerful weights flattens the lower lid curve below its base
            // of 1.2.
            val browE = maxOf(happyE, laughE, 0.5 * flirtE, proudC * 0.4)
            val lowBase = -5.0 * lowLid + 6.6
            val lowCurve = -1.4 * lowLid + 1.2 - browE * 2.0
            val open = rawOpen.coerceIn(-0.14, 1.0)
            // For open=0, upY is -5.3. For open=1, upY equals lowBase, so the lids meet. For
            // open=-0.14, upY is -6.21, which lifts the lid above rest.
            val upY = (if (open >= 0.0) (lowBase + 5.3) * open else 6.5 * open) - 5.3
            // smoothstep по раскрытости; ниже нуля — линейно
            val upCurve = if (open >= 0.0)
                (lowCurve + 0.9) * (if (open <= 0.0) 0.0 else open * open * (3 - 2 * open)) - 0.9
            else -0.9 - 0.4 * open
            val brow = EimiGeom.browOf(side, happyE, laughE, sadE, worryE, surpE, focusE, ahaE,
                shyE, proudC, curE, flirtE, calmE, squintE, p.flirtB)
            val gdx = gx + lookLX
            val ggy = gy + lookLY
            // Gaze offsets are mirrored by side, and the highlight shifts 0.15 the other way. The
            // ping ring grows from radius 5 to 9 and fades from 0.6, and it is visible only while
            // ping is strictly between 0 and 1.
            return EyePose(eyeX, irisY, irisX, irisR, irisR * manX, gdx * side, ggy,
                gdx * -0.15 * side, -0.15 * ggy, spark, upY, upCurve, lidTilt, lowBase, lowCurve,
                5 + 4 * ping, if (ping > 0.0 && ping < 1.0) (1 - ping) * 0.6 else 0.0,
                brow.y - 8.5 + blinkBrow * 0.55, brow.a, brow.arch, open, lowLid)
        }
        /**
         * The left eye takes winkL, while the right eye takes the plain wink input.
         */
        val lidsL = eye(-1.0, p.lookLX, p.lookLY, p.winkL)
        val lidsR = eye(1.0, p.lookRX, p.lookRY, p.wink)
        /**
         * Blush follows the strongest of cheeks, shy and 0.4·flirt.
         */
        val blush = c(maxOf(p.cheeks, shyE, flirtE * 0.4))

        // ── сердце ──
        val heart = c(p.heart)
        val heartScale = p.heartScale
        val hGlow = c(p.hGlow)
        val hfA = c(p.hfA)
        val hOpen = c(p.hOpen)
        // 2.0106… ≈ 0.64π
        var heartCos = cos(2.0106192982974678 * hOpen)
        // пол |cos| ≥ 0.04 с сохранением знака
        if (kotlin.math.abs(heartCos) < 0.04) heartCos = (if (heartCos < 0.0) -1.0 else 1.0) * 0.04
        /**
         * With hfA=1, hfRest is 0.42 when hOpen=0 and rises to 1 when hOpen=1.
         */
        val hfRest = (1 - 0.58 * hfA * (1 - hOpen))

        // ── руки: EimiGeom.armGeom + поворот ладони + раскрытие пальцев + точка на конце ладони ──
        fun arm(side: Double, deg: Double, ext: Double, gA: Double, elbowN: Double, wristN: Double): ArmPose {
            // рука за телом, если нормализованный угол < -4°
            val behind = (deg % 360 + 540) % 360 - 180 < -4.0
            // armGeom returns shoulder, elbow and hand points without the sway, so tyBob is added
            // to each x coordinate below.
            val g = EimiGeom.armGeom(side, deg, ext, bodyTy, elbowN)
            val shX = g.sx + tyBob; val eX = g.ex + tyBob; val hX = g.hx + tyBob; val shY = g.sy; val eY = g.ey
            val wOf = side * wristN
            // The wrist angle in degrees follows the forearm direction, minus the wrist offset
            // mirrored by side.
            val wDeg = 180 * atan2(g.diry, g.dirx) / PI - wOf
            val gripC = c(gA)
            val wr = wDeg * PI / 180
            // A full grip widens the finger fan from ±8° to ±38°.
            val spread = 30 * gripC
            // The tip lies 3.4 units from the hand point along the wrist angle, and it becomes the
            // Hands coordinates.
            return ArmPose(behind, shX, shY, eX, eY, hX, g.hy,
                wDeg, -8 - spread, 8 + spread,
                hX + 3.4 * cos(wr), g.hy + 3.4 * sin(wr))
        }
        val bR = arm(1.0, p.armR, p.extR, p.gripR, p.elbowR, p.wristR)
        val bL = arm(-1.0, p.armL, p.extL, p.gripL, p.elbowL, p.wristL)

        /**
         * heartCos turns negative once hOpen passes about 0.781, where 0.64π·hOpen crosses π/2.
         * With hGlow=0 and heartScale=1, the glow value is 0.9.
         */
        val body = Pose(tyBob, bodyTy, turnHalf, breathS, lean, turn * 2, legs,
            spineX, spineY, headAx, headAy, headX, hg.y, headY,
            headTilt, brows, lidsL, lidsR, blush, p.gear, heart, heartScale,
            0.55 * hGlow + 0.9 + (heartScale - 1) * 0.25 * 4, 0.3 + hGlow * 0.5,
            p.hFlag, hfA, hOpen, heartCos, hfRest,
            heartCos < 0.0, 0.7 * hOpen + 0.25 * hfA, 1 - hOpen, (1 - heart) * 0.4,
            bR, bL, headTop)
        val hands = Hands(bR.tipX, bR.tipY, bL.tipX, bL.tipY, headX, hg.y, headTop)
        /**
         * Last keeps the head position, the tilt and both eye poses from this frame.
         */
        return Result(body, hands, Last(bodyTy, headX, hg.y, headTop, headTilt, lidsL, lidsR))
    }

    class Hands(val rX: Double, val rY: Double, val lX: Double, val lY: Double,
                val headX: Double, val headY: Double, val headTop: Double)
    class Last(
        val ty: Double, val headX: Double, val headY: Double, val headTop: Double,
        val tilt: Double, val lidsL: EyePose?, val lidsR: EyePose?,
    ) {
        companion object {
            /**
             * Before the first frame, the head starts at x 32 with no tilt and no eye poses.
             */
            val INITIAL = Last(0.0, 32.0, 24.0, 18.0, 0.0, null, null)
        }
    }
}
