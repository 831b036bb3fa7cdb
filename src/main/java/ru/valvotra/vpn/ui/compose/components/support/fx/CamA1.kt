/*
 * Builds the animation frame for one camera variant from time t: each channel is computed from t,
 * written into a CamF camera, an FxPose and a right FxFist, and returned in a CamFrame with no
 * parts. Two kick impulses at 1.28 and 1.72, the same times as two heavy haptic cues, are summed
 * once into lpkM and added into zoom, crouch, vertical gaze, right-arm extension and fist pump, so
 * each punch moves camera and body together. Several keys sit relative to te, so the ending moves
 * with it.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.max
import ru.valvotra.vpn.ui.compose.eimi.PoseInput

object CamA1 : CamVariant(
    id = "cam_a1",
    p = DropP(
        t0 = 0.03, tF = 0.18, tf = 0.24, te = 2.74,
        stretch = 0.75, squash = 0.4, zL = 0.78, wake = 0.26, heavy = true
    ),
    kind = false,
    1.4,
) {
    // (time, haptic effect) cues
    override val hapt: List<Pair<Double, String>> = listOf(
        0.42 to "heavy", 0.78 to "click", 1.28 to "heavy",
        1.72 to "heavy", 2.17 to "tick", 3.36 to "gulp"
    )

    override fun frame(t: Double, l: Lay2): CamFrame {
        val e = emergeAt(t, p)

        // combined impulse of the two punches
        val lpkM = kick(t - 1.28, 15.0, 0.5) + kick(t - 1.72, 15.0, 0.5)

        // ez adds 0.06 per unit of lpkM on top of its keyed value, so both punches also push this
        // camera value.
        val shot = CamF(
            scrim = exitScrim(t, te),
            ez = ch(1.0, t,
                k(0.8, 1.08, 0.7, 9.0),
                k(te - 0.2, 1.0, 1.0, 12.0),
            ) + 0.06 * lpkM,
            er = ch(0.0, t,
                k(0.8, 2.0, 0.6, 9.0),
                k(2.15, -3.0, 0.6, 9.0),
                k(te - 0.1, 0.0, 1.0, 12.0),
            ),
        )

        val moshH = ch(0.0, t,
            k(0.66, 1.0, 0.5, 17.0),
            k(2.42, 0.0, 0.8, 16.0),
        )
        val moshC = ch(0.0, t,
            k(0.76, 1.0, 0.36, 21.0),
            k(2.36, 0.0, 0.9, 18.0),
        )

        val pose = FxPose().apply {
            // The pose channels below are written through pi, which is p typed as PoseInput; anger
            // is assigned without the pi prefix.
            val pi: PoseInput = p
            // gear climbs at 140 per second from the start and at 560 per second after t = 0.6;
            // for example t = 1.0 gives 420 * 0.4 + 140 = 308.
            pi.t = t; pi.gear = 420.0 * max(0.0, t - 0.6) + 140.0 * t
            anger = ch(0.0, t, k(e.wake - 0.05, 1.0, 1.0, 12.0))

            pi.hop = bumpD((t - 0.64) / 0.30) * 4.2

            pi.crouch = kick(t - 0.5, 16.0) * 0.9 + 0.30 * lpkM

            pi.gx = ch(0.0, t, k(2.15, -2.4, 1.0, 10.0))
            // gy starts from -1.4, and the 1.4 * lpkM term adds one full unit per kick impulse
            // unit during each punch.
            pi.gy = ch(-1.4, t,
                k(e.wake + 0.04, 0.3, 0.8, 12.0),
                k(2.15, -1.4, 1.0, 10.0),
            ) + 1.4 * lpkM
            pi.turn = ch(0.0, t,
                k(2.15, -0.85, 0.6, 9.0),
                k(te - 0.08, 0.0, 1.0, 14.0),
            )
            pi.tilt = ch(0.0, t,
                k(0.8, -6.0, 0.6, 9.0),
                k(2.15, -10.0, 0.55, 9.0),
                k(te - 0.08, 0.0, 1.0, 14.0),
            )

            // blink takes the larger of the eyesOpen value and a short key at 2.17, the same time
            // as the tick haptic cue.
            pi.blink = maxOf(eyesOpen(t, e.wake),
                ch(0.0, t,
                    k(2.17, 0.82, 1.0, 16.0),
                    k(2.55, 0.0, 0.7, 12.0),
                ))
            pi.squint = 0.25

            pi.armR = ch(14.0, t,
                k(0.62, 118.0, 0.62, 13.0),
                k(2.46, 14.0, 0.8, 9.0),
            )
            pi.elbowR = ch(0.0, t,
                k(0.62, 62.0, 0.62, 13.0),
                k(2.46, 0.0, 0.8, 9.0),
            )
            pi.extR = 0.15 * lpkM
            pi.wristR = ch(0.0, t,
                k(0.9, -8.0, 0.5, 9.0),
                k(2.4, 0.0, 1.0, 9.0),
            )
            pi.gripR = ch(0.35, t, k(0.6, 0.0, 1.0, 14.0))
            pi.armL = ch(14.0, t, k(0.7, 72.0, 0.6, 10.0))
            pi.elbowL = ch(0.0, t, k(0.7, -128.0, 0.6, 10.0))
            pi.gripL = ch(0.35, t, k(0.7, 0.0, 1.0, 12.0))

            pi.cheeks = ch(0.0, t, k(0.82, 1.0, 1.0, 8.0))
            pi.heart = 1.0; pi.hGlow = ch(0.5, t, k(0.6, 0.12, 1.0, 6.0))
            // Three beatFx calls 0.5 s apart, at 0.90, 1.40 and 1.90, each scaled by 0.08 on top
            // of a base of 1.0.
            pi.heartScale = 1.0 + (beatFx(t - 0.90) + beatFx(t - 1.40) + beatFx(t - 1.90)) * 0.08

            pi.breath = ch(0.0, t,
                k(0.85, 2.0, 0.5, 6.0),
                k(te - 0.2, 0.0, 1.0, 10.0),
            )
            pi.neck = ch(0.45, t, k(0.7, 0.55, 0.55, 9.0))
        }
        val fx = FxFist(
            k = moshH, fin = moshC,
            pump = 0.20 * lpkM,
        )
        // No parts are passed and only the right fist gets an FxFist; fistL keeps its null
        // default.
        return CamFrame(
            shot, pose, emptyList(), e,
            fistR = fx,
            puff = ch(0.0, t,
                k(0.84, 1.0, 0.45, 14.0),
                k(2.50, 0.0, 1.0, 10.0),
            ),
        )
    }
}
