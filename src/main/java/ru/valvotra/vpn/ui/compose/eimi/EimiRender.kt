/*
 * Builds one drawing frame from the engine's current state: render() runs the world, dust, pose,
 * plug and bubble steps in that order and packs their results into an EimiFrame. The steps also
 * write back to the engine. The dust step advances sunW. The pose step stores frame, hands, screen
 * hand and head points, and the pose. The plug step stores plugPos, and the bubble step stores
 * bubOp. probe() reads those stored fields, so it only works after render(). Timed effects are
 * passed as progress values, with -1 meaning inactive.
 */
package ru.valvotra.vpn.ui.compose.eimi

import ru.valvotra.vpn.ui.compose.eimi.EimiEngine.App
import ru.valvotra.vpn.ui.compose.eimi.EimiEngine.PlugPhase
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/** Dust mote seed table. */
private const val DUST_N = 18
private val DUST_RNG_SEED = 2010

/**
 * Built lazily once. Each row holds side, start phase, rise rate, size factor and drift phase.
 * With rng.next() in [0,1), these fall in [-1,1), [0,1), 0.035–0.085, 0.45–1.35 and [0,2π).
 */
private val dustSeed: List<DoubleArray> by lazy {
    val rng = Rng32(DUST_RNG_SEED)
    List(DUST_N) {
        doubleArrayOf(
            rng.next() * 2 - 1,         // 0 side
            rng.next(),                  // 1 phase
            0.035 + rng.next() * 0.05,   // 2 rate
            0.45 + rng.next() * 0.9,     // 3 size
            rng.next() * PI * 2,         // 4 drift phase
        )
    }
}

/**
 * Фаза render(): кадр робота за один вызов, с пересчётом глаз и рук.
 */
fun EimiEngine.render(): EimiFrame {
    val world = renderWorld(this)
    val dust = renderDust(this)
    // renderEimi assigns engine.frame, so it must run before the requireNotNull on the next line,
    // or that check throws.
    val pose = renderEimi(this)
    val frame = requireNotNull(this.frame)
    // Ring alpha dims to 0.35 while the app is OFF; probe() reports the same rule.
    val ringA = if (app == App.OFF) 0.35 else 0.9
    val plug = renderPlug(this)
    val bubble = renderBubble(this)
    // The shadow sits one unit below the frame origin and narrows 6% per unit of hop. For example,
    // hop 1 and sx 1 give 22 × 0.94 = 20.68.
    return EimiFrame(
        world = world,
        dust = dust,
        pose = pose,
        frame = frame,
        ringArgb = col.argb,
        ringA = ringA,
        plug = plug,
        bubble = bubble,
        shadowX = frame.x0,
        shadowY = frame.y0 + 1.0,
        shadowRx = 22.0 * frame.sx * (1.0 - hc.hop * 0.06),
        shadowRy = frame.sy * 2.8,
        geo = g,
        colArgb = col.argb,
    )
}

private fun renderWorld(engine: EimiEngine): WorldFrame {
    // Server weights are clamped to [0,1] before use.
    val alphas = EimiEngine.SERVERS.associateWith { sid ->
        clamp(engine.sceneW.getValue(sid).x, 0.0, 1.0)
    }
    // Scenes at 0.002 or less are dropped; the rest are ordered by ascending sceneLast.
    val armed = EimiEngine.SERVERS
        .filter { alphas.getValue(it) > 0.002 }
        .sortedBy { engine.sceneLast.getValue(it) }
    // Arrival progress runs over 1.6 s; for example, 0.8 s after arriveT gives 0.5. With no
    // arrival it is 9.0, so the pulse check below fails.
    val pulseK = if (engine.arriveId != null) (engine.t - engine.arriveT) / 1.6 else 9.0
    val pulseFor = if (pulseK < 1 && engine.arriveId != null)
        // Only the text before the first "@" is kept; an id without "@" passes unchanged.
        engine.arriveId?.substringBefore("@") else null
    return WorldFrame(
        scenes = armed.map { SceneOut(id = it, w = alphas.getValue(it)) },
        t = engine.t,
        calm = engine.calm,
        fog = engine.fog.x,
        homeLife = DoubleArray(6) { i -> engine.lifeS[i].x },
        flagIn = EimiEngine.SERVERS.associateWith { engine.flagIn.getValue(it).x },
        land = engine.land.toMap(),
        rise = EimiEngine.SERVERS.associateWith { engine.plugRise[it]?.x ?: 0.0 },
        arriveId = pulseFor, arriveK = pulseK,
        spark = EimiEngine.SERVERS.associateWith { sid ->
            if (engine.plugId == sid && !engine.calm) (engine.t - engine.plugSparkT) / EimiEngine.DUR_SPARK else -1.0
        },
        lit = EimiEngine.SERVERS.associateWith { engine.plugLit[it] ?: 0.0 },
        dest = engine.dest,
    )
}

private fun renderDust(engine: EimiEngine): DustFrame {
    // целевая сила света по состоянию приложения
    engine.sunW.t = when (engine.app) {
        App.OFF -> 0.25
        App.NET_LOST, App.ERROR -> 0.3
        App.CONNECTING, App.SWITCHING -> 0.5
        App.CHECKING -> 0.55
        App.CONNECTED -> 1.0
    }
    // A zero or negative dtLast, such as before any timed frame, falls back to 1/60 s.
    engine.sunW.step(if (engine.dtLast > 0) engine.dtLast else 1.0 / 60)
    val sunA = engine.sunW.x
    // When calm, time is frozen at 0, so motes stay at their seeded phases.
    val tt = if (engine.calm) 0.0 else engine.t
    val dg = engine.g
    val motes = dustSeed.map { s ->
        val cycle = (s[1] + s[2] * tt) % 1.0
        // A mote rises from hy by up to 1.25 r over one cycle, then wraps back.
        val dy = dg.hy - 1.25 * cycle * dg.r
        val dx = dg.cx + s[0] * 0.85 * dg.r + sin(tt * 0.5 + s[4]) * 0.05 * dg.r
        val dd = hypot(dx - dg.cx, dy - dg.cy) / dg.r
        // Fades in over the first 15% of the cycle, fades out between 0.78 and 0.95 radii from the
        // centre, and is scaled by 0.25–0.65 with sun strength.
        val alpha = smooth(0.0, 0.15, cycle) * (1 - smooth(0.78, 0.95, dd)) * (0.25 + 0.4 * sunA)
        doubleArrayOf(dx, dy, s[3] * dg.u, alpha)
    }
    // Sun ellipse alpha spans 0.22 to 0.60 as sunA goes from 0 to 1.
    return DustFrame(
        sunCx = dg.cx - dg.r * 0.42, sunCy = dg.hy - dg.r * 0.1,
        sunRx = dg.r * 0.95, sunRy = dg.r * 0.55, sunA = sunA * 0.38 + 0.22,
        dots = motes,
    )
}

private fun renderEimi(engine: EimiEngine): Pose {
    engine.frame = engine.eimiFrame()
    val now = engine.blinkNowOf()
    // Relief progress runs from 0 to 1 over the 1.4 s ending at reliefUntil, then stays 1. For
    // example, 0.7 s left gives 0.5.
    val reliefK = if (engine.t < engine.reliefUntil)
        1 - (engine.reliefUntil - engine.t) / 1.4 else 1.0
    // The bump covers only the first 45% of the relief window and is scaled by the relief weight.
    val reliefCurve = bump(clamp(reliefK / 0.45, 0.0, 1.0)) * engine.wRelief.x
    // net lost — сердце мерцает
    val heartFlick = if (engine.app == App.NET_LOST) 0.8 + sin(engine.t * 10) * 0.2 else 1.0
    val workRound = engine.wRelief.x
    engine.blinkNow = now
    val bc = EimiPoser.applyPose(PoseInput().apply {
        t = engine.t
        gx = engine.gx.x
        gy = engine.gy.x
        // Each blink channel takes the larger of the scheduled blink and the relief closure; the
        // lower lid gets 60% of the relief.
        blink = maxOf(now.up, reliefCurve)
        blinkLow = maxOf(now.low, reliefCurve * 0.6)
        blinkBrow = maxOf(now.brow, reliefCurve)
        blinkSq = now.sq
        sleep = engine.wSleep.x
        happy = engine.wHappy.x
        worry = engine.wWorry.x
        sad = engine.wSad.x
        focus = engine.wFocus.x
        aha = engine.wAha.x
        calm = engine.wCalm.x
        squint = engine.wSquint.x
        cheeks = engine.wCheeks.x
        laugh = engine.wLaugh.x
        surprise = engine.wSurprise.x
        shy = engine.wShy.x
        proud = engine.wProud.x
        heart = engine.heartA.x * heartFlick
        // A zero beatAmp falls back to 0.1, so the heart still pulses with beat.
        heartScale = 1.0 + (if (engine.beatAmp == 0.0) 0.1 else engine.beatAmp) * engine.beat
        hGlow = engine.hGlow.x + engine.beat * 0.35 + engine.hOpen.x * 0.9
        hFlag = engine.hflagId.orEmpty()
        hfA = engine.hfA.x; hOpen = engine.hOpen.x
        turn = engine.turn.x
        armR = engine.armR.x; armL = engine.armL.x
        extR = engine.extR.x; extL = engine.extL.x
        gripR = engine.gripR.x; gripL = engine.gripL.x
        feet = clamp(engine.stand.x, 0.0, 1.0)
        neck = engine.neck.x; lift = engine.lift.x; tilt = engine.tilt.x
        curious = engine.curious.x; zoom = engine.zoom.x; hide = engine.hide.x
        shift = engine.shift.x + engine.gait.shift; lean = engine.lean.x
        // Foot x is 32 plus each gait foot offset, minus the body's gait x.
        feetX = doubleArrayOf(32 + engine.gait.f[0] - engine.gait.x,
            32 + engine.gait.f[1] - engine.gait.x)
        // Copies keep PoseInput from holding the gait arrays themselves.
        feetUp = engine.gait.up.copyOf(); feetRot = engine.gait.rot.copyOf()
        bob = engine.gait.bob
        elbowR = engine.elbowR.x; elbowL = engine.elbowL.x
        wristR = engine.wristR.x; wristL = engine.wristL.x
        // After a boop, a 0.5 s wink bump is added unless the app is CONNECTED.
        wink = max(engine.wink.x,
            if (engine.t - engine.boopT < 0.5 && engine.app != App.CONNECTED)
                bump((engine.t - engine.boopT) / 0.5) else 0.0)
        winkL = engine.winkL.x; flirt = engine.wFlirt.x; flirtB = engine.flirtB
        lookLX = engine.lLx.x; lookLY = engine.lLy.x; lookRX = engine.lRx.x; lookRY = engine.lRy.x
        hop = engine.hc.hop
        // Relief adds up to half of wRelief to the crouch, shaped over the first 60% of reliefK.
        crouch = engine.hc.crouch + workRound * 0.5 * bump(clamp(reliefK / 0.6, 0.0, 1.0))
        breath = if (engine.calm) 0.0 else sin(engine.brPh * PI * 2) * (1.0 + engine.wSleep.x * 0.6)
        lagY = clamp(engine.lagY.x - engine.tyNow, -3.0, 3.0)
        // Lag is measured against the current shift plus gait and clamped to ±2.5, so spring
        // overshoot stays bounded.
        lagX = clamp(engine.lagX.x - (engine.shift.x + engine.gait.shift) * 0.9 - engine.gait.x,
            -2.5, 2.5)
        // Ping goes 0→1 over 0.42 s after pingT and then holds at 1.
        gear = engine.gear; ping = clamp((engine.t - engine.pingT) / 0.42, 0.0, 1.0)
    })
    // Results are stored on the engine; probe() later reads last, handsScr and the head point.
    engine.last = bc.last
    engine.hands = bc.hands
    engine.handsScr = engine.local(bc.hands.rX, bc.hands.rY) to engine.local(bc.hands.lX, bc.hands.lY)
    engine.headScr = engine.local(bc.hands.headX, bc.hands.headY)
    engine.lastPose = bc.pose
    return bc.pose
}

private fun plugNow(engine: EimiEngine): PlugOut {
    val k = engine.t - engine.plugT0
    val socket = engine.sockScr()
    val hand = engine.plugInHand()
    // Calm mode skips every phase animation and keeps the plug in the hand.
    if (engine.calm) return PlugOut(hand.x, hand.y, -1, 1.0, 1.0, 0.0)
    // plugtp: вилка сразу стоит в розетке
    if (engine.inject == "plugtp" && engine.dest != null && engine.app != App.OFF)
        return PlugOut(socket.x, socket.y, -1, 1.0, 1.0, 0.0)
    return when (engine.plugPh) {
        PlugPhase.HAND -> PlugOut(hand.x, hand.y, -1, 1.0, 1.0, 0.0)
        PlugPhase.AIM -> PlugOut(hand.x, hand.y, -1, 1.0, 1.06, 0.0)
        PlugPhase.PUSH -> {
            // The plug eases from hand to socket over DUR_PUSH, while its k factor drops from 1.06
            // to 0.92.
            val f = easeIO(k / EimiEngine.DUR_PUSH)
            PlugOut(lerp(hand.x, socket.x, f), lerp(hand.y, socket.y, f),
                -1, 1.0, lerp(1.06, 0.92, f), 0.0)
        }
        PlugPhase.IN -> {
            val clk = engine.t - engine.plugClickT
            // A damped ringing lasts 0.3 s after the click. At clk 0 it gives -0.08, so k starts
            // at 0.86.
            val settle = if (clk < 0.3) -0.08 * exp(-clk / 0.06) * cos(clk * 40) else 0.0
            PlugOut(socket.x, socket.y, -1, 1.0, 0.94 + settle, 0.0)
        }
        PlugPhase.PULL -> {
            val f = k / EimiEngine.DUR_PULL
            val e = easeIO(f)
            // The arc peaks mid-pull at 1.3u and is subtracted from y, with 0.6 of it from x.
            val arc = engine.g.u * 1.3 * bump(clamp(f, 0.0, 1.0))
            PlugOut(lerp(socket.x, hand.x, e) - 0.6 * arc, lerp(socket.y, hand.y, e) - arc,
                -1, 1.0, lerp(0.94, 1.0, e) + 0.1 * bump(e), 0.0)
        }
        PlugPhase.SHOW -> {
            val f = clamp(k / EimiEngine.DUR_SHOW, 0.0, 1.0)
            // turn sweeps from 1 to -1 over the first 30% of the show and back over the last 28%.
            // A negative turn flips the third argument to 1, and width never drops below 0.05.
            val turn = cos(PI * (smooth(0.0, 0.30, f) - smooth(0.72, 1.0, f)))
            PlugOut(hand.x, hand.y, if (turn < 0) 1 else -1,
                maxOf(0.05, abs(turn)), (1 - abs(turn) * 0.2) * 1.25 + 0.05, smooth(0.38, 0.62, f))
        }
    }
}

private fun renderPlug(engine: EimiEngine): PlugFrame {
    val end = plugNow(engine)
    // Stored so probe() can report the plug point.
    engine.plugPos = EimiEngine.Pt(end.x, end.y)
    // kabelis
    val g = engine.g
    val home = engine.homeScr()
    val plateAt = g.cy + 55.4 * g.u
    // The cord end follows the plug's k factor, so it shifts as the plug scales.
    val endY = end.y + end.k * 6.4399999999999995 * g.u
    val cordX = home.x + 4 * g.u
    // The bend is 0.9 of the vertical gap, kept between 4u and 14u. For example, a 10u gap gives
    // 9u.
    val cordY = max(4 * g.u, min(14 * g.u, abs(plateAt - endY) * 0.9))
    // sign() is 0 when the plug is straight above cordX; forcing 1 keeps the bend offset from
    // vanishing.
    val cordSign = if (sign(end.x - cordX) == 0.0) 1.0 else sign(end.x - cordX)
    val cord = CordOut(
        home.x, home.y,
        plateAt, cordX,
        end.x - cordSign * cordY,
        end.x, endY,
    )
    val surge = engine.plugCur.x
    // impulss kabelī
    val pulseK = (engine.t - engine.plugPulseT) / EimiEngine.DUR_PULSE
    // signāla klikšķis
    val clk = engine.t - engine.plugClickT
    // The click runs 0→1 for 0.22 s after plugClickT, only in phase IN.
    val click = if (engine.plugPh == PlugPhase.IN && clk < 0.22 && !engine.calm) clk / 0.22 else -1.0
    // The pulse shows only while its progress is in [0,1). nextType differs from type only during
    // SHOW.
    return PlugFrame(
        plug = end,
        cord = cord,
        lit = surge,
        type = engine.plugType,
        nextType = if (engine.plugPh == PlugPhase.SHOW) engine.nextPlugType else engine.plugType,
        phase = engine.plugPh,
        pulseU = if (pulseK >= 0.0 && pulseK < 1.0 && !engine.calm) easeIO(pulseK) else -1.0,
        sparkK = click,
        homeWin = 0.5 + 0.5 * surge,
        plugWin = 0.45 + 0.55 * surge,
        colArgb = engine.col.argb,
    )
}

private fun renderBubble(engine: EimiEngine): BubbleFrame {
    val bg = engine.bubGeom()
    val wobX = engine.g.cx + engine.bubTx.x
    val opacity = clamp(engine.bubA.x, 0.0, 1.0)
    // Only with the "bubjump" inject and a stored bubOld does the old bubble's k apply. The frame
    // centre then moves to the wobbling tip.
    val old = if (engine.inject == "bubjump") engine.bubOld else null
    val k = old?.x ?: engine.bubK.x
    val fcx = if (old != null) wobX else bg.cx
    val fcy = if (old != null) bg.tipY else bg.cy
    // burbuļa stāvoklis probe() vajadzībām
    engine.bubOp = EimiEngine.BubOut(
        opacity, k, bg.x, bg.y, bg.cx, bg.cy, wobX
    )
    return BubbleFrame(
        a = opacity, k = k, x = bg.x, y = bg.y,
        tipX = wobX, tipY = bg.tipY, cx = fcx, cy = fcy,
    )
}

// ═════    PROBE    ═════

internal fun EimiEngine.probe(): EimiProbe {
    // Throws if render() has not yet produced a frame.
    val frame = requireNotNull(this.frame) { "render() first" }
    // Falls back to the origin if no plug position has been stored.
    val plugPos = this.plugPos ?: EimiEngine.Pt(0.0, 0.0)
    val hands = requireNotNull(handsScr)
    val oculus = blinkNow
    // Feet are mapped to screen x via g.sF around cx, with each foot's lift as the second value.
    return EimiProbe(
        t = t,
        app = app.name,
        bub = bubOp,
        plugPh = plugPh.name.lowercase(),
        plugId = plugId,
        plugType = plugType,
        plugCur = plugCur.x,
        plugX = plugPos.x, plugY = plugPos.y,
        feet = listOf(
            doubleArrayOf(g.cx + gait.f[0] * g.sF, gait.up[0]),
            doubleArrayOf(g.cx + gait.f[1] * g.sF, gait.up[1]),
        ),
        eimiX = frame.x0, eimiY = local(32.0, 36.0).y,
        handR = hands.first, handL = hands.second,
        lidsL = last.lidsL, lidsR = last.lidsR,
        blinkUp = oculus?.up ?: 0.0, blinkLow = oculus?.low ?: 0.0,
        blinkKind = bk.kind, symId = symId, symLeaving = symLeaving,
        symK = symK.x, symA = symA.x, hfA = hfA.x,
        hOpen = hOpen.x, heartA = heartA.x, beat = beat,
        ring = if (app == App.OFF) 0.35 else 0.9,
        stand = stand.x, gx = gx.x, gy = gy.x, headX = last.headX,
    )
}
