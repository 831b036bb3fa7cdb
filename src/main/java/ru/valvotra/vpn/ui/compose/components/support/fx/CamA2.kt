/*
 * Builds a two-handed frame from time t: each call derives camera, pose, both fists, a puff
 * channel and an optional vein part, and returns them in a CamFrame. Separate right and left kick
 * impulses drive roll, tilt, arm extension, wrist and pump, while their sum lpk drives zoom and
 * vertical gaze. The heavy haptic cues at 1.30, 1.70 and 2.10 fall on the kicks, and both fists
 * strike together at 2.10.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.max
import ru.valvotra.vpn.ui.compose.eimi.PoseInput

object CamA2 : CamVariant(
    id = "cam_a2",
    p = DropP(
        t0 = 0.03, tF = 0.18, tf = 0.25, te = 2.76,
        stretch = 0.7, squash = 0.34, zL = 0.7, wake = 0.27, heavy = true
    ),
    kind = false,
    1.72,
) {
    // (time, haptic effect) cues
    override val hapt: List<Pair<Double, String>> = listOf(
        0.43 to "heavy", 0.94 to "click", 1.12 to "click",
        1.30 to "heavy",
        1.70 to "heavy", 2.10 to "heavy",
        2.32 to "tick", 3.38 to "gulp"
    )

    override fun frame(t: Double, l: Lay2): CamFrame {
        val e = emergeAt(t, p)
        // ey is scaled by the layout height H, so the vertical camera shift stays proportional to
        // l.h: at jk = 1 it is 10% of H.
        val H = l.h
        val jk = ch(0.0, t, k(0.74, 1.0, 0.66, 8.0), k(2.44, 0.0, 0.9, 9.0))
        // right and left punch impulses; both fists strike together at 2.10
        val lpkR = kick(t - 1.30, 15.0, 0.5) + kick(t - 2.10, 15.0, 0.5)
        val lpkL = kick(t - 1.70, 15.0, 0.5) + kick(t - 2.10, 15.0, 0.5)
        // lpk doubles at 2.10, where the right and left impulses coincide.
        val lpk = lpkR + lpkL

        // er uses lpkR minus lpkL: the lone right punch at 1.30 rolls one way, the lone left at
        // 1.70 the other, and at 2.10 the two equal kicks cancel to zero roll.
        val shot = CamF(
            scrim = exitScrim(t, te),
            ey = H * 0.10 * jk,
            ez = 1.0 + 0.36 * jk + 0.04 * lpk,
            er = 1.6 * (lpkR - lpkL),
        )

        // Right fist channels key 0.18 s ahead of the left ones below (0.84 vs 1.02, 0.92 vs
        // 1.10), matching the arm keys at 0.80 and 0.98.
        val mhR = ch(0.0, t, k(0.84, 1.0, 0.5, 17.0), k(2.46, 0.0, 0.8, 16.0))
        val mcR = ch(0.0, t, k(0.92, 1.0, 0.36, 21.0), k(2.40, 0.0, 0.9, 18.0))
        val mhL = ch(0.0, t, k(1.02, 1.0, 0.5, 17.0), k(2.50, 0.0, 0.8, 16.0))
        val mcL = ch(0.0, t, k(1.10, 1.0, 0.36, 21.0), k(2.44, 0.0, 0.9, 18.0))

        val pose = FxPose().apply {
            val pi: PoseInput = p
            pi.t = t; pi.gear = 420.0 * max(0.0, t - 0.7) + 140.0 * t
            anger = ch(0.0, t, k(e.wake - 0.04, 1.0, 1.0, 12.0))

            pi.turn = ch(0.0, t,
                k(2.30, 0.8, 0.6, 9.0),
                k(te - 0.08, 0.0, 1.0, 14.0),
            )
            pi.gx = ch(0.0, t, k(2.30, 2.4, 1.0, 10.0))
            pi.gy = ch(-1.2, t,
                k(e.wake + 0.04, 0.4, 0.8, 12.0),
                k(2.30, -1.3, 1.0, 10.0),
            ) + 0.9 * lpk

            // tilt adds 3.0 * (lpkL - lpkR), the opposite sign from the camera roll, and it
            // cancels at the joint strike at 2.10 as well.
            pi.tilt = ch(0.0, t,
                k(2.30, 9.0, 0.55, 9.0),
                k(te - 0.08, 0.0, 1.0, 14.0),
            ) + 3.0 * (lpkL - lpkR)

            pi.blink = maxOf(eyesOpen(t, e.wake),
                ch(0.0, t,
                    k(2.32, 0.82, 1.0, 16.0),
                    k(2.62, 0.0, 0.7, 12.0),
                ))
            pi.squint = 0.30

            pi.armR = ch(14.0, t,
                k(0.80, 116.0, 0.62, 13.0),
                k(2.50, 14.0, 0.8, 9.0),
            )
            pi.elbowR = ch(0.0, t,
                k(0.80, 64.0, 0.62, 13.0),
                k(2.50, 0.0, 0.8, 9.0),
            )
            pi.extR = 0.15 * lpkR
            pi.gripR = ch(0.35, t, k(0.78, 0.0, 1.0, 14.0))
            pi.wristR = -6.0 * lpkR
            pi.armL = ch(14.0, t,
                k(0.98, 116.0, 0.62, 13.0),
                k(2.54, 14.0, 0.8, 9.0),
            )
            pi.elbowL = ch(0.0, t,
                k(0.98, 64.0, 0.62, 13.0),
                k(2.54, 0.0, 0.8, 9.0),
            )
            pi.extL = 0.15 * lpkL
            pi.gripL = ch(0.35, t, k(0.96, 0.0, 1.0, 14.0))
            pi.wristL = -6.0 * lpkL

            pi.cheeks = ch(0.0, t, k(0.85, 1.0, 1.0, 8.0))
            pi.heart = 1.0; pi.hGlow = ch(0.5, t, k(0.6, 0.12, 1.0, 6.0))
            pi.heartScale = 1.0 + (beatFx(t - 1.00) + beatFx(t - 1.50) + beatFx(t - 2.00)) * 0.08

            // crouch reacts only to the shared strike at 2.10.
            pi.crouch = kick(t - 2.10, 14.0) * 0.4
            pi.neck = ch(0.45, t, k(0.90, 0.5, 0.6, 9.0))
        }

        // veins stays empty outside 1.15 < t < te + 0.1, so no vein part exists before the
        // build-up or after the exit.
        val veins = buildList {
            if (t > 1.15 && t < te + 0.1) {
                // pulse adds up to 0.20 around 1.62 and 2.02, just before the left punch at 1.70
                // and the joint punch at 2.10.
                val pulse = bumpD((t - 1.62) / 0.20) * 0.20 + bumpD((t - 2.02) / 0.20) * 0.20
                // The fade argument (t - te + 0.1) / 0.12 is 0 at te - 0.1 and 1 at te + 0.02;
                // with te = 2.76 that spans 2.66 to 2.78.
                val on = 1.0 * (1.0 + pulse) * stepResp(t - 1.15, 0.42, 16.0) *
                        (1.0 - ss((t - te + 0.1) / 0.12))
                add(Part("vein", o = on, r = 8.0, s = 1.0,
                    grid = true, head = true, dx = 11.5, dy = -10.5))
            }
        }

        val fr = FxFist(
            k = mhR, fin = mcR,
            pump = 0.20 * lpkR,
        )
        val fl = FxFist(
            k = mhL, fin = mcL,
            pump = 0.20 * lpkL,
        )
        // Both fistR and fistL are set here, and veins holds at most one Part.
        return CamFrame(
            shot, pose, veins, e,
            fistR = fr, fistL = fl,
            puff = ch(0.0, t,
                k(0.90, 1.0, 0.45, 14.0),
                k(2.50, 0.0, 1.0, 10.0),
            ),
        )
    }
}
