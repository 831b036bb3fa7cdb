/*
 * Runs the mascot's animation as a fixed-step simulation in plain numbers: app states and pointer
 * input go in, and a large set of spring, angle and timer values come out for a renderer to draw.
 * Each tick runs a fixed order: planScenes eases the per-server scene weights and runs the plug
 * state machine, planSym raises or drops the server sign, planEimi sets the targets for the body,
 * head, arms, gaze and feelings, and stepAll then steps the springs, gait, heart and gear. setApp,
 * setToast, boop and handle feed events in between ticks. The renderer writes frame, handsScr,
 * last and plugPos back, and later ticks read them to aim reaches and gaze.
 */
package ru.valvotra.vpn.ui.compose.eimi

import kotlin.math.*

/**
 * EimiEngine — the choreography + physics brain for the Eimi mascot.
 *
 * Pure numerics: nothing in here knows about Color, Compose or particles.
 */
class EimiEngine(seed: Int = 20102026) {

    // Scene coordinates are "local units", where one unit is g.u (a hundredth of g.r) in screen
    // pixels; figure coordinates pass through local and toGrid instead.
    companion object {
        // ——— scene geometry, flag, plug ———
        const val HOME_X = -68.0
        const val SOCK_Y = 34.0
        const val POLE_X = 60.0
        const val POLE_TOP = -40.0
        const val HOME_SOCK_X = -68.0
        const val HOME_SOCK_Y = 44.0

        /**
         * Length in seconds of the welcome window that follows welcomeT; planEimi treats wel in
         * [0, WELCOME) as welcoming.
         */
        const val WELCOME = 2.1
        /** walk target while plugging in (local x) */
        const val X_AT = 15.0
        /** walk target when backing off to swap plugs */
        const val X_BACK = 10.0
        /**
         * Default run length for settle.
         */
        const val SETTLE_S = 15.0
        const val SHOW_CONNECTED_S = 2.0

        /** fixed simulation step, seconds */
        const val DT = 0.008333333333333333
        const val HZ = 56.0
        const val WIN_BUCKETS = 6

        /**
         * Every per-server map below is keyed by this list, and setServer falls back to "auto" for
         * ids missing from it.
         */
        val SERVERS = listOf("auto", "fr", "it", "md", "ee", "lv", "at", "de", "nl", "fi", "us", "kz")

        /**
         * planPlug reads this with getValue(dest), so every id in SERVERS needs an entry or the
         * tick throws NoSuchElementException.
         */
        val PLUG_OF = mapOf(
            "auto" to "U", "fr" to "E", "it" to "L", "md" to "F", "ee" to "F", "lv" to "F",
            "at" to "F", "de" to "F", "nl" to "F", "fi" to "F", "us" to "B", "kz" to "C",
        )

        /** how far the plug hangs below the hand (local units) */
        const val PLUG_HANG = 8.12

        // ——— plug animation ———
        const val PLUG_K = 1.4
        /**
         * Phase lengths in seconds, measured from plugT0. DUR_PULSE also sets the heart pulse
         * decay and delays the plug spark. OUT_TAU is how long a flag dip takes to drain from 1 to
         * 0.
         */
        const val DUR_SHOW = 0.62
        const val DUR_PUSH = 0.1
        const val DUR_PULL = 0.34
        const val DUR_PULSE = 0.28
        const val DUR_SPARK = 0.22
        const val HOLD = 0.34
        const val OUT_TAU = 0.7

        // ——— flag ———
        const val FLAG_START = 6.0
        /**
         * Flag size in local units; the flag's x is pinned to POLE_X by flagRect.
         */
        const val FLAG_W = 24.0
        const val FLAG_H = 16.0

        // ——— bubble ———
        const val BUB_W_OUT = 24.0
        const val BUB_W_TIP = 5.0
        const val BUB_W_IN = 14.0
        const val BUB_H = 44.0
        const val BUB_TAIL = 7.0
        const val BUB_W = 138.0
        const val BUB_K_OUT = 0.975
        const val BUB_K_IN = 0.96
        const val SYM_OPEN = 0.9

        /** seconds connected before Eimi relaxes */
        const val RELAX_AFTER = 40.0

        // ——— state colours ———
        const val COL_SLEEP = "#5E8070"
        const val COL_BLUE = "#3B82F6"
        const val COL_GREEN = "#00FFA3"
        const val COL_RED = "#EF4444"

        /**
         * Exhaustive over App, so a new state fails to compile until it gets a colour.
         */
        fun stateColor(s: App): String = when (s) {
            App.OFF -> COL_SLEEP
            App.CONNECTING, App.CHECKING, App.SWITCHING -> COL_BLUE
            App.CONNECTED -> COL_GREEN
            App.NET_LOST, App.ERROR -> COL_RED
        }

        /** scene target and time constant for each app state: [target, tau] */
        fun dev(s: App): DoubleArray = when (s) {
            App.OFF -> doubleArrayOf(0.0, 0.42)
            App.CONNECTING -> doubleArrayOf(0.14, 0.42)
            App.CHECKING -> doubleArrayOf(0.3, 0.6)
            App.SWITCHING -> doubleArrayOf(0.16, 0.35)
            App.CONNECTED -> doubleArrayOf(1.0, 0.07)
            App.NET_LOST -> doubleArrayOf(1.0, 0.6)
            App.ERROR -> doubleArrayOf(0.0, 0.6)
        }

        /**
         * True for every state except OFF and ERROR; while it holds, setApp keeps dest pointed at
         * the selected server.
         */
        fun isLive(s: App) =
            s == App.CONNECTING || s == App.CHECKING || s == App.SWITCHING || s == App.CONNECTED || s == App.NET_LOST

        /**
         * The three in-progress states; CONNECTED and NET_LOST are live but not waiting.
         */
        fun isWaiting(s: App) = s == App.CONNECTING || s == App.CHECKING || s == App.SWITCHING

        /** flag hoist height for a scene weight */
        fun hoistOf(w: Double) = smooth(0.34, 1.0, w) * 0.55 + 0.45

        /** Durations of the idle activities, seconds. */
        val ACT_DUR = mapOf(
            "flag" to 1.4, "you" to 1.6, "island" to 1.3, "sky" to 1.8,
            "hello" to 2.0, "moon" to 2.2, "plugLook" to 1.6, "sway" to 2.4,
            "wink" to 0.9, "curious" to 1.6, "shuffle" to 2.0, "cross" to 1.5, "hop" to 0.9, "edge" to 7.5,
            "shy" to 2.4, "flirt" to 2.0, "proud" to 1.4,
        )
    }

    // ==================== base state ====================

    // Geometry of the scene this engine renders into.
    var g = Geo(393.0, 852.0, 300.0, 196.5, 298.0, 108.5, 6.6, 39.6, 491.0)

    var app: App = App.OFF
        private set

    /** game time of the last app transition */
    var appSince = -30.0
        private set

    var server: String = "auto"
        private set

    // Every random choice in the engine (activities, blinks, saccades, gear kicks, home lights)
    // draws from this one generator, so adding or reordering a draw shifts all later choices.
    val rng = Rng32(seed)

    // When set, log appends timestamped entries (state names, plug phases, "click", "planted",
    // "arrive") to transitions.
    var logTransitions = false
    val transitions = mutableListOf<Transition>()

    /** time of the last pointer move */
    var pointerT = -9.0
    var pointer: Pt? = null

    /** game time, seconds */
    var t = 0.0
        private set

    var calm = false
    // Named switches checked across the engine: "teleport", "freeze", "skate", "walk", "nodrop",
    // "lidsnap", "bubalways" and "bubjump" each change one step of the behaviour where they are
    // tested.
    var inject: String? = null

    /** last tick step */
    var dtLast = 0.0
    // beat and beatAmp are recomputed in stepAll every tick.
    var beat = 0.0
    var beatAmp = 0.0

    // toastIcon is written from outside and used only as a gaze target; toastText holds a key such
    // as "switch:fr", "error" or a state name, not display text.
    var toastIcon: Pt? = null
    var toastVisible = false
    var toastText: String? = null
        private set
    // Set only when entering CONNECTED (2 s later); stepToast hides the toast once t reaches it.
    private var toastHideAt: Double? = null

    // Leftover real time below one DT, carried between advance calls.
    private var acc = 0.0

    // ———————————————————————————— scene ————————————————————————————

    val sceneW: Map<String, Spring> = SERVERS.associateWith { Spring(0.0, 7.0) }
    /** low-passed scene target per server */
    val sceneLag = SERVERS.associateWith { 0.0 }.toMutableMap()
    // Stamped with t in setApp whenever dest moves to a new server.
    val sceneLast = SERVERS.associateWith { -1.0 }.toMutableMap()
    val flagIn: Map<String, Spring> = SERVERS.associateWith { Spring(0.0, 30.0) }
    /** flag dip on planting */
    val land = SERVERS.associateWith { 0.0 }.toMutableMap()
    // True only while the plug is in that server's socket and the plant delay has passed;
    // planScenes caps the server's scene weight at 0.34 until it turns true.
    val planted = SERVERS.associateWith { false }.toMutableMap()

    /** server Eimi is heading to; null while not live */
    var dest: String? = null
        private set

    /** fog level, 1 while the network is lost */
    val fog = Spring(0.0, 3.2)

    // Holds "$dest@$appSince" once the scene weight passes 0.97 while CONNECTED, so each
    // connection episode arrives once; arriveT records when.
    var arriveId: String? = null
        private set
    var arriveT = -9.0
        private set

    // Six on/off levels (1.0 or 0.15) toggled one at a time at random; lifeS eases them with
    // springs for drawing.
    private val homeLife = DoubleArray(6) { 1.0 }
    private var lifeAt = 3.0
    val lifeS = Array(6) { Spring(1.0, 1.5) }

    // ———————————————————————————— Eimi ————————————————————————————

    val stand = Bouncy(0.0, 11.0, 0.5)
    val turn = Spring(0.0, 6.0)
    val armR = Bouncy(12.0, 7.5, 0.62)
    val armL = Bouncy(12.0, 7.5, 0.62)
    val col = ColorSpring(COL_SLEEP, 6.0)
    val squash = Spring(0.0, 16.0)
    val heartA = Spring(0.0, 4.0)
    val bumpH = Spring(0.0, 9.0)
    val hOpen = Spring(0.0, 13.0)
    val hfA = Spring(0.0, 6.0)
    val hGlow = Spring(0.3, 5.0)
    // Server whose sign is shown in the hand; set on landing and cleared when the leaving sign has
    // faded (hfA below 0.08).
    var hflagId: String? = null
    // Timestamps default to -9 so exp-decay pulses and "t - x < window" checks start inactive.
    var hPulseT = -9.0
    var plantT = -9.0
    var pingT = -9.0
    var hopT = -9.0
    val neck = Bouncy(0.35, 9.0, 0.4)
    val lift = Spring(0.0, 7.0)
    val tilt = Bouncy(0.0, 9.0, 0.45)
    val curious = Spring(0.0, 7.0)
    val zoom = Spring(0.0, 9.0)
    val hide = Spring(0.0, 5.0)
    val shift = Spring(0.0, 6.0)
    val wink = Spring(0.0, 16.0)
    val winkL = Spring(0.0, 9.0)
    // Plain value, not a spring: planEimi writes it directly each tick (a sum of two bumps during
    // "flirt").
    var flirtB = 0.0
    val extR = Spring(0.0, 9.0)
    val extL = Spring(0.0, 9.0)
    val gripR = Spring(0.95, 12.0)
    val gripL = Spring(0.35, 12.0)
    val lean = Spring(0.0, 6.0)
    // walkTo is the x the gait planner steps toward; restX is where she stands when no activity
    // moves her.
    var walkTo = 0.0
    var restX = 0.0
    var inPlace = false
    var hurry = false
    var clickT = -9.0

    // Feet, body x and step state, advanced by stepGait.
    val gait = Gait()

    val elbowR = Bouncy(0.0, 15.0, 0.42)
    val elbowL = Bouncy(0.0, 15.0, 0.42)
    val wristR = Bouncy(0.0, 18.0, 0.35)
    val wristL = Bouncy(0.0, 18.0, 0.35)
    val lLx = Spring(0.0, 12.0)
    val lLy = Spring(0.0, 12.0)
    val lRx = Spring(0.0, 12.0)
    val lRy = Spring(0.0, 12.0)
    val lagY = Bouncy(0.0, 13.0, 0.28)
    val lagX = Bouncy(0.0, 11.0, 0.3)
    // Hop curve and body lift of the current tick, written by stepAll for the renderer.
    var hc: EimiGeom.Hop = EimiGeom.Hop.NONE
    var tyNow = 0.0

    // ———— feelings ————
    val wSleep = Spring(0.0, 3.2)
    val wFlirt = Spring(0.0, 10.0)
    val wHappy = Spring(0.0, 7.5)
    val wSad = Spring(0.0, 5.0)
    val wWorry = Spring(0.0, 7.0)
    val wCalm = Spring(0.0, 1.5)
    val wSquint = Spring(0.0, 18.0)
    val wCheeks = Spring(0.0, 3.5)
    val wLaugh = Spring(0.0, 8.0)
    val wSurprise = Spring(0.0, 14.0)
    val wShy = Spring(0.0, 6.0)
    val wProud = Spring(0.0, 6.0)
    val wRelief = Spring(0.0, 5.0)
    val wFocus = Spring(0.0, 9.0)
    val wAha = Spring(0.0, 16.0)
    // planEimi resets and steps exactly this list; a feeling spring left out of it is neither
    // reset nor stepped.
    private val feelings = listOf(
        wSleep, wFlirt, wHappy, wSad, wWorry, wCalm, wSquint, wCheeks,
        wLaugh, wSurprise, wShy, wProud, wRelief, wFocus, wAha,
    )

    // ———— gaze / blink ————
    val gx = Spring(0.0, 10.0)
    val gy = Spring(0.0, 10.0)
    var beatPh = 0.0
    // sacX/sacY hold the idle saccade point re-rolled at sacAt; gazeTarget uses them for its
    // default look.
    val bk = Blink()
    var sacX = 0.0
    var sacY = 0.5
    var sacAt = 1.0

    // gear is an angle in degrees that stepAll advances by gearW.x * 360 per second, so gearW.x
    // reads as turns per second (1.2 while switching is 432°/s).
    var gear = 0.0
    val gearW = Spring(0.1, 2.4)
    var gearKick = 0.0
    var gearKickAt = 0.0
    // Breathing phase, advanced by 1 per 3.2–4.8 s cycle depending on sleepiness.
    var brPh = 0.0

    // ———— activities ————
    var act: Act? = null
    var nextActAt = 3.0
    // Up to the last three activity names, excluded from the next pick.
    var recent: List<String> = emptyList()
    // Start of the welcome wave; planSym sets it 0.4 s after the sign lands, and planScenes sets
    // it on arrival when calm or when the sign already shows this server.
    var welcomeT = -99.0
    var sayT = -9.0
    var sayT2 = -9.0
    var boopT = -9.0
    // End of the relief feeling that setApp starts on NET_LOST → CONNECTED.
    var reliefUntil = -9.0
    var lastHello = -99.0
    val sunW = Spring(0.5, 1.2)

    // ———— server sign ————
    var symId: String? = null
    val symK = Bouncy(0.0, 15.0, 0.5)
    val symA = Spring(0.0, 6.0)
    var symLeaving = false
    var symLandT = -9.0
    val symOpen = Spring(0.0, 9.0)

    // ———————————— plug ————————————

    var plugPh = PlugPhase.HAND
    var plugT0 = 0.0
    var plugId: String? = null
    // plugType is the plug shape in hand; nextPlugType is the shape being swapped in during SHOW.
    var plugType = "F"
    var nextPlugType = "F"
    val plugInA = Spring(0.0, 7.0)
    val plugCur = Spring(0.0, 5.0)
    var plugClickT = -9.0
    var plugPulseT = -9.0
    var plugSparkT = -9.0
    // plugLit per server drops from 1 to 0 over 0.5 s after a click; plugRise is created lazily
    // per server in planPlug.
    val plugLit = mutableMapOf<String, Double>()
    val plugRise = mutableMapOf<String, Bouncy>()
    // Set when the plug is pulled out to switch servers, so she steps back to X_BACK before
    // swapping plugs.
    var plugBack = false
    // Time CONNECTED was entered, or -9 once a click has consumed it; plugClick records t -
    // plugConnT once per connection.
    var plugConnT = -9.0
    /** delays between CONNECTED and the plug click */
    val plugDelays = mutableListOf<Double>()

    // ———— bubble ————
    val bubA = Spring(0.0, 14.0)
    val bubK = Spring(0.96, 14.0)
    var bubHideUntil = -9.0
    val bubTx = Spring(0.0, 5.0)
    var bubShownAt = -9.0
    var bubOld: Bouncy? = null

    // ———— values written by the renderer ————
    var frame: Frame? = null
    internal var hands: EimiPoser.Hands? = null
    var handsScr: Pair<Pt, Pt>? = null
    var headScr: Pt? = null
    internal var last: EimiPoser.Last = EimiPoser.Last.INITIAL
    var blinkNow: EimiGeom.BlinkNow? = null
    var plugPos: Pt? = null
    var bubOp: BubOut? = null
    var lastPose: Pose? = null

    // ==================== layout ====================

    fun layoutStand(w: Double, h: Double) {
        val k = w / 576
        val sb = 58 * k
        val top = sb + 64
        val botTop = h - 530 * k
        val bottom = botTop - 6
        val b = min(440 * k, bottom - top - 4)
        val rw = max(4.0, 0.022 * b)
        g = Geo(w, h, b, w / 2, (top + bottom) / 2 + 4, 0.3613636363636364 * b, rw, sb, botTop)
    }

    // Same radius and ring-width rules as layoutStand, but with b, centre, sb and botTop supplied
    // by the caller.
    fun layoutApp(w: Double, h: Double, b: Double, cx: Double, cy: Double, sb: Double, botTop: Double) {
        g = Geo(w, h, b, cx, cy, 0.3613636363636364 * b, max(4.0, b * 0.022), sb, botTop)
    }

    // Only records the choice; dest follows it at the next setApp into a live state.
    fun setServer(id: String) {
        server = if (SERVERS.contains(id)) id else "auto"
    }

    // No-op unless logTransitions is true.
    private fun log(s: String) {
        if (logTransitions) transitions.add(Transition(t, s))
    }

    // ==================== app state ====================

    fun setApp(s: App, serverChanged: Boolean = false, force: Boolean = false) {
        val prev = app
        if (prev == s && !force) return
        app = s
        appSince = t
        log(s.name)
        act = null
        nextActAt = t + 2.4

        // dest tracks server only while live; leaving to OFF or ERROR clears it, which makes
        // planPlug pull the plug and planSym drop the sign.
        if (isLive(s)) {
            if (dest != server) {
                dest = server
                sceneLast[server] = t
            }
        } else {
            dest = null
        }
        if (s == App.CONNECTED && prev == App.NET_LOST) {
            reliefUntil = t + 1.4
        }
        // If the plug is still in from before (e.g. NET_LOST left plugCur aiming at 0.12, below
        // 0.5), reconnecting clicks again at once instead of replaying the plug walk.
        if (s == App.CONNECTED) {
            plugConnT = t
            if (plugPh == PlugPhase.IN && plugCur.x < 0.5) plugClick(plugId)
        }
        // Turning off cancels any bubble suppression left by a boop.
        if (s == App.OFF) bubHideUntil = -9.0
        // "teleport" jumps every scene weight straight to its final value and flips each arm
        // between a raised (150) and resting (12) angle, using 80 as the threshold.
        if (inject == "teleport") {
            SERVERS.forEach { id ->
                val v = if (id == dest) 1.0 else 0.0
                sceneLag[id] = v
                sceneW.getValue(id).snap(v)
            }
            armR.snap(if (armR.x > 80.0) 12.0 else 150.0)
            armL.snap(if (armL.x > 80.0) 12.0 else 150.0)
        }
        toastFor(s, serverChanged)
    }

    // NET_LOST and ERROR share the "error" key, so moving between them keeps the toast without
    // re-triggering the surprise tied to sayT.
    private fun toastFor(s: App, serverChanged: Boolean) {
        if (s == App.OFF) {
            toastVisible = false
            toastHideAt = null
            return
        }
        val key = when (s) {
            App.SWITCHING -> "switch:$server"
            App.ERROR, App.NET_LOST -> "error"
            else -> s.name
        }
        if (toastText != key) {
            toastText = key
            sayT = t
        }
        toastVisible = true
        // Only CONNECTED toasts auto-hide, after 2 s; others stay until the state changes or
        // setToast hides them.
        toastHideAt = if (s == App.CONNECTED) t + 2.0 else null
    }

    // Manual override: showing with a new key restarts sayT; hiding clears the text; either way
    // any pending auto-hide is dropped.
    fun setToast(visible: Boolean, textKey: String?) {
        if (visible && textKey != null && textKey != toastText) {
            toastText = textKey
            sayT = t
        }
        if (!visible) toastText = null
        toastVisible = visible
        toastHideAt = null
    }

    /** tap on Eimi: a little jump and the bubble hides for a while */
    fun boop() {
        boopT = t
        bubHideUntil = boopT + 2.6
        if (app != App.OFF && !calm) stand.v += 2.6
    }

    /** input from the stage: a tap boops, a pan moves the pointer Eimi looks at */
    fun handle(ev: Ev) {
        when (ev) {
            Ev.Tap -> boop()
            is Ev.Pan -> {
                val p = pointer
                pointer = Pt((p?.x ?: g.cx) + ev.dx, p?.y ?: g.cy)
                pointerT = t
            }
        }
    }

    // ==================== scene ====================

    private fun planScenes(dt: Double) {
        val app = app
        val dest = dest
        for (id in SERVERS) {
            val on = id == dest
            val dv = dev(app)
            var tgt = if (on) dv[0] else 0.0
            // Non-dest servers fade with the state's own tau only when no server is selected
            // outside SWITCHING; otherwise they fade with tau 0.7.
            val tau = if (on) dv[1] else if (app != App.SWITCHING && dest == null) dv[1] else 0.7
            // the incoming server is held low until its flag is planted
            if (on && !planted.getValue(id)) tgt = min(tgt, 0.34)
            // Factor 1 - exp(-dt / tau): at DT and tau 0.42 about 0.0196 of the gap is closed each
            // tick, roughly 63% in 0.42 s.
            sceneLag[id] = sceneLag.getValue(id) + (tgt - sceneLag.getValue(id)) * (1 - exp(-dt / tau))
            val w = sceneW.getValue(id)
            w.t = sceneLag.getValue(id)
            // The destination spring is stiffer (9 versus 7) only while CONNECTED.
            w.w = if (on && app == App.CONNECTED) 9.0 else 7.0
            w.step(dt)
        }
        // Arrival fires once per connection episode because the key includes appSince.
        if (dest != null && app == App.CONNECTED && sceneW.getValue(dest).x > 0.97 && arriveId != "$dest@$appSince") {
            arriveId = "$dest@$appSince"
            arriveT = t
            if (calm || symId == dest) welcomeT = t
            log("arrive")
        }
        fog.t = if (app == App.NET_LOST) 1.0 else 0.0
        fog.step(dt)

        // Every 3–7 s one of the six home lights, picked by floor(next * 6), flips between 1.0 and
        // 0.15.
        if (t > lifeAt) {
            val k = floor(rng.next() * 6).toInt()
            for (i in 0 until 6) if (i == k) homeLife[i] = if (homeLife[i] > 0.5) 0.15 else 1.0
            lifeAt = t + 3 + rng.next() * 4
        }
        for (i in 0 until 6) { lifeS[i].t = homeLife[i]; lifeS[i].step(dt) }

        // Runs inside planScenes so the planted flags and plug phase are current before planSym
        // and planEimi read them in the same tick.
        planPlug(dt)
    }

    /** screen point of scene-local (x, y) */
    fun sceneScr(x: Double, y: Double) = Pt(g.cx + x * g.u, g.cy + y * g.u)

    fun sockScr() = sceneScr(POLE_X, SOCK_Y)
    fun homeScr() = sceneScr(HOME_SOCK_X, HOME_SOCK_Y)

    /** Eimi's transform computed from the geometry alone */
    fun eimiFrame(): Frame {
        val sq = squash.x
        return Frame(g.sF, g.sF * (1 - sq * 0.08), EimiGeom.FOOT_Y, g.cx + gait.x * g.sF, g.hy)
    }

    /** renderer's frame if laid out, otherwise the analytic one */
    private fun frameOrNow() = frame ?: eimiFrame()

    /** screen point of a figure-local point */
    fun local(lx: Double, ly: Double): Pt {
        val f = frameOrNow()
        return Pt(f.x0 + (lx - 32) * f.sx, f.y0 + (ly - f.anchorY) * f.sy)
    }

    // Maps a screen point back into figure coordinates; it inverts local for frames anchored at
    // EimiGeom.FOOT_Y, as eimiFrame builds them.
    private fun toGrid(p: Pt): Pair<Double, Double> {
        val f = frameOrNow()
        return Pair(32 + (p.x - f.x0) / f.sx, (p.y - f.y0) / f.sy + EimiGeom.FOOT_Y)
    }

    fun heartPt() = local(EimiGeom.HEART_CX, EimiGeom.HEART_CY)

    // side ≥ 0 means the right hand. Uses the renderer's hand positions when present, otherwise
    // rebuilds the hand from the current arm angle and extension springs.
    private fun handPt(side: Double): Pt {
        val hs = handsScr
        if (hs != null) return if (side >= 0.0) hs.first else hs.second
        val sd = if (side >= 0.0) 1.0 else -1.0
        val arm = EimiGeom.armGeom(
            sd, (if (sd > 0.0) armR else armL).x, (if (sd > 0.0) extR else extL).x,
            last.ty, 0.0,
        )
        return local(arm.hx, arm.hy)
    }

    // The plug hangs PLUG_HANG local units below the right hand.
    fun plugInHand(): Pt {
        val p = handPt(1.0)
        return Pt(p.x, p.y + g.u * PLUG_HANG)
    }

    // Target for the AIM phase: PLUG_K units left of and 0.8 units above the socket.
    private fun aimPt(): Pt {
        val p = sockScr()
        val u = g.u
        return Pt(p.x - PLUG_K * u, p.y - u * 0.8)
    }

    // ———————————————————— the plug ————————————————————

    private fun plugGo(ph: PlugPhase) {
        plugPh = ph
        plugT0 = t
        log("plug:" + ph.name.lowercase())
    }

    // Starts the heart pulse and click timers, schedules the spark DUR_PULSE later, lights the
    // socket, and cancels any boop reaction by resetting boopT. plugConnT is reset after one use,
    // so each connection adds at most one entry to plugDelays.
    private fun plugClick(id: String?) {
        plugId = id
        plugClickT = t
        plugPulseT = t
        plugSparkT = t + DUR_PULSE
        if (id != null) plugLit[id] = 1.0
        hPulseT = t
        boopT = -9.0
        clickT = t
        if (plugConnT > -9.0) {
            plugDelays.add(t - plugConnT)
            plugConnT = -9.0
        }
        log("click")
    }

    /** walk target for the current plug phase; null — stay where she is */
    private fun walkGoal(): Double? {
        val connected = isLive(app) && dest != null
        if (calm) return 0.0
        if (plugPh == PlugPhase.PULL) return null
        if (!connected) return 0.0
        if (plugPh == PlugPhase.IN) return null
        if (plugBack) return X_BACK
        return X_AT
    }

    // Non-calm cycle: HAND → SHOW (swap plug shape) → HAND → AIM at the socket → PUSH once
    // CONNECTED → IN with a click → PULL when the server changes or the connection drops → HAND.
    // Calm skips the walk and snaps between HAND and IN.
    private fun planPlug(dt: Double) {
        val app = app
        val dest = dest
        val live = isLive(app) && dest != null
        val want = if (dest != null) PLUG_OF.getValue(dest) else plugType
        // At the socket means within 0.6 units of X_AT with no step in progress.
        val atSock = abs(gait.x - X_AT) < 0.6 && gait.st == null

        // The plug leaves when it sits in the wrong server's socket or the app is no longer live;
        // backing off is only wanted when another live server is waiting.
        if (plugPh == PlugPhase.IN && (plugId != dest || !live)) {
            if (calm) {
                plugPh = PlugPhase.HAND
                plugId = null
            } else {
                plugGo(PlugPhase.PULL)
                plugBack = live && plugId != dest
            }
        }
        if (calm) {
            if (live && app == App.CONNECTED && plugPh != PlugPhase.IN) {
                plugType = want
                plugPh = PlugPhase.IN
                plugClick(dest)
            }
            plugInA.t = if (plugPh == PlugPhase.IN) 1.0 else 0.0
        } else {
            // Leaving the live states aborts any approach and returns the plug to the hand.
            if ((plugPh == PlugPhase.AIM || plugPh == PlugPhase.PUSH || plugPh == PlugPhase.SHOW) && !live) {
                plugGo(PlugPhase.HAND)
            }
            if (app == App.CONNECTED && plugBack && plugPh == PlugPhase.HAND) plugBack = false
            if (plugPh == PlugPhase.PULL && t - plugT0 >= DUR_PULL) plugGo(PlugPhase.HAND)
            // Acts only once she is mostly standing (stand.x > 0.75). Order matters: a wrong plug
            // shape is swapped first, then the back-off is finished, and only then does she aim.
            if (plugPh == PlugPhase.HAND && live && stand.x > 0.75) {
                if (plugType != want) {
                    nextPlugType = want
                    plugGo(PlugPhase.SHOW)
                } else if (plugBack) {
                    // The back-off ends within 0.8 units of X_BACK; walkGoal then sends her
                    // forward to X_AT.
                    if (abs(gait.x - X_BACK) < 0.8) plugBack = false
                } else if (atSock) {
                    plugGo(PlugPhase.AIM)
                }
            }
            if (plugPh == PlugPhase.SHOW && t - plugT0 >= DUR_SHOW) {
                plugType = nextPlugType
                plugBack = false
                plugGo(PlugPhase.HAND)
            }
            // In AIM she holds aim through the waiting states and pushes 0.06 s or more after
            // CONNECTED arrives.
            if (plugPh == PlugPhase.AIM && app == App.CONNECTED && t - plugT0 > 0.06) plugGo(PlugPhase.PUSH)
            if (plugPh == PlugPhase.PUSH && t - plugT0 >= DUR_PUSH) {
                plugGo(PlugPhase.IN)
                plugClick(dest)
            }
            // "nodrop" jumps from AIM straight to IN for dest without calling plugClick, so no
            // click timers, pulse or delay entry are set.
            if (inject == "nodrop" && plugPh == PlugPhase.AIM) {
                plugGo(PlugPhase.IN)
                plugId = dest
            }
            // Snapping here makes plugInA a plain 0/1 value outside calm mode; only calm lets it
            // ease.
            plugInA.t = if (plugPh == PlugPhase.IN) 1.0 else 0.0
            plugInA.snap(plugInA.t)
        }
        plugInA.step(dt)

        val inNow = plugPh == PlugPhase.IN && plugId != null
        // While in, the current eases to 1 when CONNECTED and to 0.12 otherwise; setApp checks
        // this value against 0.5 to decide whether to click again.
        plugCur.t = if (inNow) (if (app == App.CONNECTED) 1.0 else 0.12) else 0.0
        plugCur.w = if (inNow) 5.0 else 14.0
        plugCur.step(dt)

        for (id in SERVERS) {
            // A flag is planted about 0.41 s after the click (at once when calm), and only once
            // per insertion because planted stays true while the plug remains.
            if (inNow && plugId == id && (calm || t - plugClickT > 0.41200000000000003) && !planted.getValue(id)) {
                planted[id] = true
                land[id] = 1.0
                plantT = t
                log("planted")
            }
            // Removing the plug, or plugging another server, unplants the flag, which lets that
            // server's scene weight fall back under its 0.34 cap.
            if ((!inNow || plugId != id) && planted.getValue(id)) planted[id] = false
            val rise = plugRise.getOrPut(id) { Bouncy(0.0, 9.0, 0.62) }
            rise.t = if (planted.getValue(id)) 1.0 else 0.0
            rise.step(dt)
            val fi = flagIn.getValue(id)
            // The flag stays visible while its rise is above 0.02, so it fades after the rise
            // drops rather than at the instant of unplanting.
            fi.t = if (rise.x > 0.02 || planted.getValue(id)) 1.0 else 0.0
            fi.w = 14.0
            fi.step(dt)
            // Linear drains: plugLit loses 1 in 0.5 s (60 ticks) and land loses 1 in OUT_TAU = 0.7
            // s.
            plugLit[id] = max(0.0, (plugLit[id] ?: 0.0) - dt / 0.5)
            land[id] = max(0.0, land.getValue(id) - dt / OUT_TAU)
        }
    }

    // ———————————————————— server sign ————————————————————

    private fun planSym(dt: Double) {
        val app = app
        val dest = dest
        if (symId != null && (app == App.OFF || app == App.ERROR || dest == null || dest != symId) && !symLeaving) {
            symLeaving = true
            symK.t = 0.0
            symA.t = 0.0
            symOpen.t = 0.0
        }
        if (symLeaving) {
            symK.z = 1.0
            symK.w = 16.0
            if (hfA.x < 0.08) {
                symId = null
                symLeaving = false
                symK.snap(0.0)
                symA.snap(0.0)
                symOpen.snap(0.0)
                hflagId = null
            }
        }
        val arrived = dest != null && arriveId == "$dest@$appSince"
        // A sign lands only when CONNECTED, arrived for this episode and the flag is planted, in
        // that combined check.
        if (symId == null && !symLeaving && app == App.CONNECTED && arrived && dest != null && planted.getValue(dest)) {
            hPulseT = t
            symId = dest
            symLandT = t
            hflagId = dest
            if (calm) {
                symK.snap(1.0)
                symA.t = 1.0
            } else {
                // Outside calm the sign pops from 0.22 toward 1 with a bouncy spring, fully opaque
                // at once.
                symK.z = 0.5
                symK.w = 15.0
                symK.x = 0.22
                symK.v = 0.0
                symK.t = 1.0
                symA.snap(1.0)
            }
            if (this.app == App.CONNECTED) welcomeT = t + 0.4
        }
        // The sign stays open for SYM_OPEN (0.9 s) after landing, and hOpen mirrors that value for
        // the hand flag.
        symOpen.t = if (symId != null && !symLeaving && t - symLandT < SYM_OPEN) 1.0 else 0.0
        symK.step(dt)
        symA.step(dt)
        symOpen.step(dt)
        hOpen.t = symOpen.x
        hfA.t = if (symId != null && !symLeaving) 1.0 else 0.0
    }

    // Current scene weight of the destination, 0 when none is selected.
    fun destW(): Double {
        val d = dest
        return if (d != null) sceneW.getValue(d).x else 0.0
    }

    // Hoist slides the flag's top between FLAG_START at hoist 0 and -39 at hoist 1 along the pole.
    fun flagRect(hoist: Double) = FlagRect(POLE_X, lerp(FLAG_START, -39.0, hoist), FLAG_W, FLAG_H)

    /** screen point of a server's flag */
    private fun flagScreen(id: String): Pt {
        val r = flagRect(hoistOf(sceneW.getValue(id).x))
        return Pt(g.cx + (r.x + 6) * g.u, g.cy + (r.y + r.h * 0.5) * g.u)
    }

    // ———————————— idle activities ————————————

    private fun pickAct(pool0: List<String>) {
        val pool = pool0.filter { !recent.contains(it) }
        if (pool.isEmpty()) {
            recent = recent.takeLast(1)
            nextActAt = t + 0.4
            return
        }
        val k = pool[floor(rng.next() * pool.size).toInt()]
        val side = if (rng.next() < 0.5) -1.0 else 1.0
        act = Act(k, t, t + ACT_DUR.getValue(k), side)
        recent = (recent + k).takeLast(3)
        nextActAt = t + ACT_DUR.getValue(k) + 1.2 + rng.next() * 2.6
    }

    /** both hands brought together around (px, py) */
    private fun cupArms(px: Double, py: Double, spread: Double): Cup {
        val r = EimiGeom.armSolve(1.0, px + spread, py, last.ty)
        val l = EimiGeom.armSolve(-1.0, px - spread, py, last.ty)
        return Cup(EimiGeom.nearDeg(r.deg, armR.x), EimiGeom.nearDeg(l.deg, armL.x), r.ext, l.ext)
    }

    // ———— gait: step planner ————

    private fun stepGait(dt: Double) {
        val gait = gait
        val dur = if (calm) 0.44 else if (hurry) 0.22 else 0.28
        // "skate" glides at up to 28 units/s with both feet flat at ±8, skipping steps.
        if (inject == "skate") {
            gait.x += clamp(walkTo - gait.x, -dt * 28, dt * 28)
            gait.f[0] = gait.x - 8.0
            gait.f[1] = gait.x + 8.0
            gait.up[0] = 0.0
            gait.up[1] = 0.0
            return
        }
        if (gait.st == null) {
            val dx = walkTo - gait.x
            val dir = sign(dx)
            // How far each foot sits from its neutral spot at gait.x ∓ 8.
            val off = doubleArrayOf(gait.f[0] - (gait.x - 8.0), gait.f[1] - (gait.x + 8.0))
            var bx1 = gait.x
            val foot: Int
            val to: Double
            val inPlaceStep: Boolean
            // Walking: the lead foot is on the travel side, and feet alternate. From x = 0 to 15
            // with feet at -8/8: the right foot steps to 18 (body to 5), then the left trails to
            // 18 - 16 = 2 (body to 10), and so on.
            if (abs(dx) > 0.5) {
                val lead = if (dir > 0.0) 1 else 0
                val other = 1 - lead
                foot = if (gait.dir == dir && gait.last == lead) other else lead
                if (foot == lead) {
                    to = gait.f[lead] + min(10.0, abs(dx)) * dir
                    bx1 = (to + gait.f[other]) / 2
                } else {
                    // trailing foot catches up to the lead one
                    to = gait.f[lead] - dir * 2 * 8.0
                    bx1 = (gait.f[lead] + to) / 2
                }
                gait.dir = dir
                inPlaceStep = false
            } else if (max(abs(off[0]), abs(off[1])) > 0.4) {
                // square the feet up under the body
                foot = if (abs(off[0]) > abs(off[1])) 0 else 1
                to = gait.x + (if (foot == 1) 8.0 else -8.0)
                bx1 = (gait.f[1 - foot] + to) / 2
                inPlaceStep = false
            } else if (inPlace && t - gait.endT > 0.1) {
                foot = if (gait.last == 0) 1 else 0
                to = gait.f[foot]
                gait.dir = 0.0
                inPlaceStep = true
            } else {
                foot = -1
                to = 0.0
                inPlaceStep = false
            }
            if (foot >= 0) {
                gait.st = Gait.Step(
                    foot, gait.f[foot], to, t, if (inPlaceStep) 0.38 else dur, gait.x, bx1,
                    if (inPlaceStep) 1.5 else 2.6,
                )
            }
        }
        // Landing jolt that decays with a 0.09 s time constant after each foot lands.
        val landKick = exp(-max(0.0, t - gait.landT) / 0.09) * (if (t >= gait.landT) 1.0 else 0.0)
        val st = gait.st
        if (st != null) {
            // The foot waits for the first 18% of the step before moving and the body for the
            // first 10%, so weight shifts before the swing.
            val p = clamp((t - st.t0) / st.t, 0.0, 1.0)
            val q = clamp((p - 0.18) / 0.82, 0.0, 1.0)
            gait.f[st.i] = lerp(st.from, st.to, easeIO(q))
            val arc = q * PI
            gait.up[st.i] = st.up * sin(arc)
            // Foot rotation scales with step length and peaks mid-step.
            gait.rot[st.i] = (st.to - st.from) * -0.9 * sin(arc)
            gait.x = lerp(st.bx0, st.bx1, easeIO(clamp((p - 0.1) / 0.9, 0.0, 1.0)))
            // Side-to-side sway towards the standing foot, ending slightly before the step
            // completes.
            gait.shift = (if (st.i == 0) 1.0 else -1.0) * 0.9 * sin(clamp(p * 1.1, 0.0, 1.0) * PI)
            gait.bob = sin(arc) * 0.8 - landKick * 0.6
            // Completing a step pins the foot exactly and records it as last, which chooses the
            // next foot when walking or shuffling.
            if (p >= 1.0) {
                gait.f[st.i] = st.to
                gait.up[st.i] = 0.0
                gait.rot[st.i] = 0.0
                gait.last = st.i
                gait.endT = t
                gait.landT = t
                gait.st = null
            }
        } else {
            gait.shift *= exp(-dt * 8)
            gait.bob = landKick * -0.6
        }
    }

    // ———— blink ————

    private fun scheduleBlink(off: Boolean) {
        if (t < bk.next) return
        val r = rng.next()
        bk.kind = if (off) {
            if (r < 0.7) "slow" else "normal"
        } else if (r < 0.68) {
            "normal"
        } else if (r < 0.8) {
            "slow"
        } else if (r < 0.88) {
            "half"
        } else {
            "double"
        }
        bk.t0 = t
        bk.next = t + EimiGeom.blinkTotal(requireNotNull(bk.kind)) + (if (off) 2.8 else 1.8) + rng.next() * 3.8
    }

    // A running blink is never interrupted, and the regular schedule is pushed to at least 0.8 s
    // after the forced blink ends.
    private fun forceBlink(kind: String) {
        val cur = bk.kind
        if (cur != null && t - bk.t0 < EimiGeom.blinkTotal(cur)) return
        bk.kind = kind
        bk.t0 = t
        bk.next = max(bk.next, t + EimiGeom.blinkTotal(kind) + 0.8)
    }

    // A double blink runs a normal blink, then a second one starting 0.09 s after the first has
    // closed, held and opened; lid travel adds while the other channels take the larger value.
    fun blinkNowOf(): EimiGeom.BlinkNow {
        val kind = bk.kind ?: return EimiGeom.BlinkNow.NONE
        val k = EimiGeom.blinkKind(if (kind == "double") "normal" else kind)
        val one = EimiGeom.blinkOne(t - bk.t0, k, inject == "lidsnap")
        if (kind != "double") return one
        val two = EimiGeom.blinkOne(
            t - bk.t0 - (k.close + k.hold + k.open + 0.09), EimiGeom.BLINK_SECOND,
            inject == "lidsnap",
        )
        return EimiGeom.BlinkNow(one.up + two.up, max(one.low, two.low), max(one.brow, two.brow), max(one.sq, two.sq))
    }

    // ———— gaze ————

    fun eyesPoint() = local(last.headX, last.headY)

    // Direction to the point scaled to the gaze limits; full deflection at 20% of b away (38 px
    // when b = 190), so a point 19 px off gives half. A point exactly on the eyes is kept from
    // dividing by zero.
    private fun lookAt(p: Pt): Pair<Double, Double> {
        val e = eyesPoint()
        val dx = p.x - e.x
        val dy = p.y - e.y
        var d = hypot(dx, dy)
        if (d == 0.0) d = 1.0
        val k = clamp(d / (g.b * 0.2), 0.0, 1.0)
        return Pair(dx / d * EimiGeom.GAZE_MAX_X * k, dy / d * EimiGeom.GAZE_MAX_Y * k)
    }

    // Rules are checked in priority order and the first match wins, so plug work outranks
    // activities, which outrank pointer tracking and state defaults.
    private fun gazeTarget(
        actK: String?, fs: Pt?, welcoming: Boolean, wel: Double, ap: Double,
        plantedNow: Boolean,
    ): Pair<Double, Double> {
        val app = app
        var idle = Pair(sacX * 0.5, sacY * 0.3 + 0.5)
        if (calm) return Pair(0.0, 0.4)
        val sinceClick = t - plugClickT
        val icon = toastIcon
        // Right after a click she looks at the socket for 0.14 s, then at the toast icon until 0.6
        // s.
        if (plugPh == PlugPhase.IN && sinceClick < 0.6) {
            if (sinceClick < 0.14) {
                idle = lookAt(sockScr())
            } else if (icon != null && toastVisible) {
                idle = lookAt(icon)
            }
            return idle
        }
        if (plugPh == PlugPhase.SHOW) return lookAt(plugPos ?: plugInHand())
        if (plugPh == PlugPhase.AIM || plugPh == PlugPhase.PUSH || plugPh == PlugPhase.PULL) {
            return if (actK == "island" && icon != null) lookAt(icon) else lookAt(sockScr())
        }
        if (actK == "moon") return lookAt(Pt(g.cx - g.r * 1.5, g.cy - g.r * 1.8))
        if (actK == "plugLook") return lookAt(plugPos ?: plugInHand())
        if (toastVisible && t - sayT < 0.9 && icon != null && app != App.CONNECTED) return lookAt(icon)
        if (actK == "island" && icon != null) return lookAt(icon)
        if (welcoming) return if (wel < 0.9 && fs != null) lookAt(fs) else idle
        if (actK == "edge") {
            // During an edge peek she looks one way in the middle of the activity (30–72%) and the
            // other way outside it.
            return if (ap > 0.3 && ap < 0.72) Pair(-2.6, 0.4) else Pair(2.0, 0.6)
        }
        if (actK == "sky") {
            val a = requireNotNull(act)
            // The side comes from sin of the activity's start time, so it is fixed for the whole
            // activity.
            return Pair(sign(sin(a.t0)) * 0.78, -2.0)
        }
        if (actK == "shy") {
            if (!(ap < 0.15)) {
                val a = requireNotNull(act)
                idle = Pair(-a.side * 2.8, 2.3)
            }
            return idle
        }
        if (actK == "flirt") return Pair(0.2, 0.2)
        when (actK) {
            "you", "wink", "cross", "hello", "proud" -> return idle
        }
        val ptr = pointer
        if (ptr != null && t - pointerT < 2.4) return lookAt(ptr)
        if (app == App.NET_LOST) {
            // Alternates every 1.3 s between the socket and a fixed up-and-away look.
            return if (t % 2.6 < 1.3) lookAt(sockScr()) else Pair(1.56, -1.4)
        }
        if (app == App.ERROR) return Pair(0.0, 2.0)
        if (isWaiting(app) && dest != null) {
            return if (icon != null && toastVisible && t % 3.1 < 1.0) lookAt(icon) else lookAt(sockScr())
        }
        if ((actK == "flag" || (app == App.CONNECTED && destW() < 0.97 && plantedNow)) && fs != null) {
            return lookAt(fs)
        }
        return idle
    }

    // In ERROR, every 0.16–0.56 s a new kick is rolled: r below 0.55 stops the gear, otherwise it
    // spins at 0.25–0.7 turns/s.
    private fun gearTarget(since: Double): Double {
        val app = app
        if (app == App.ERROR) {
            // random stutter kicks
            if (t >= gearKickAt) {
                gearKick = if (rng.next() < 0.55) 0.0 else rng.next() * 0.45 + 0.25
                gearKickAt = t + 0.16 + rng.next() * 0.4
            }
            return gearKick
        }
        return when (app) {
            App.SWITCHING -> 1.2
            App.ERROR -> gearKick
            App.NET_LOST -> max(0.0, sin(t * 3.3)) * 0.3 + 0.5
            App.OFF -> if (wSleep.x > 0.6) 0.025 else 0.12
            App.CONNECTING -> 1.1
            App.CHECKING -> 1.35
            // CONNECTED spins faster for the first 2.5 s after the state change.
            App.CONNECTED -> if (since < 2.5) 0.6 else 0.2
        }
    }

    // ============================================================
    //                     Eimi — DRIVER
    // ============================================================

    private fun planEimi(dt: Double) {
        if (inject == "freeze") return
        val app = app
        val since = t - appSince
        // Every feeling target starts each tick at zero.
        for (f in feelings) f.t = 0.0

        /** arm solve toward a screen point */
        fun reach(p: Pt, side: Double = 1.0): EimiGeom.Solve {
            val (x, y) = toGrid(p)
            return EimiGeom.armSolve(side, x, y, last.ty)
        }

        val wel = t - welcomeT
        val dest = dest
        val live = isLive(app) && dest != null
        val plugged = plugPh == PlugPhase.IN
        // Connected but the arrival key for this episode not yet set; counts as waiting until the
        // plug is in.
        val arriving = app == App.CONNECTED && dest != null && arriveId != "$dest@$appSince"
        val waiting = isWaiting(app) || (arriving && !plugged)
        val welcoming = app == App.CONNECTED && wel >= 0.0 && wel < WELCOME
        val sinceClick = t - plugClickT
        // The 0.7 s after a click, while the plug is in, drives the click pose and feelings.
        val clicking = plugged && sinceClick < 0.7
        val busy = plugPh == PlugPhase.SHOW || plugPh == PlugPhase.AIM || plugPh == PlugPhase.PUSH ||
            plugPh == PlugPhase.PULL || clicking
        val handFree = plugPh != PlugPhase.IN
        val off = app == App.OFF
        val home = abs(gait.x) < 0.6 && gait.st == null && plugPh == PlugPhase.HAND
        val planting = t - plantT < 0.9 && app == App.CONNECTED

        // Plug work and planting cancel the activity and keep the next one at least 1 s away.
        if (busy || planting) {
            act = null
            nextActAt = max(nextActAt, t + 1.0)
        }
        if (t >= nextActAt) {
            var pool: List<String> = emptyList()
            if (waiting && since > 1.2 && plugPh == PlugPhase.HAND && gait.st == null) {
                pool = if (toastVisible) {
                    listOf("island", "curious", "wink", "cross")
                } else {
                    listOf("you", "curious", "cross")
                }
            } else if (waiting && plugPh == PlugPhase.AIM && since > 0.6) {
                pool = listOf("island", "curious")
            } else if (app == App.CONNECTED && plugged && wel > 3.1) {
                // The special pool opens only after 18 s connected and 22 s since the last hello.
                pool = if (since > 18.0 && t - lastHello > 22.0) {
                    listOf("hello", "edge")
                } else {
                    listOf(
                        "flag", "sky", "you", "wink", "cross", "sway", "hop",
                        "edge", "shy", "flirt", "curious", "proud", "shuffle",
                    )
                }
            } else if (off && home && since > 3.0) {
                pool = listOf("moon", "you", "plugLook", "wink", "flirt")
            }
            if (calm) pool = pool.filter { it != "edge" && it != "hop" && it != "sway" }
            // "walk"/"skate" force walking activities: not-recent names from edge/shuffle/hello
            // plus "edge", first two kept. With no history that gives ["edge", "shuffle"]; with
            // "edge" recent, ["shuffle", "hello"].
            if ((inject == "walk" || inject == "skate") && pool.isNotEmpty() && app == App.CONNECTED) {
                pool = (listOf("edge", "shuffle", "hello").filter { !recent.contains(it) } + listOf("edge")).take(2)
            }
            if (pool.isNotEmpty()) pickAct(pool) else nextActAt = t + 0.5
            val a = act
            if (a != null && a.k == "hello") lastHello = t
        }
        val pending = act
        // An expired edge activity is kept alive 0.1 s at a time until she is back at restX and
        // standing still.
        if (pending != null && pending.k == "edge" && pending.until <= t &&
            (abs(gait.x - restX) > 0.6 || gait.st != null)
        ) {
            pending.until = t + 0.1
        }
        val cur = act?.takeIf { it.until > t }
        val k = cur?.k
        // Progress through the activity from 0 to 1, or 0 when there is none.
        val ap = if (cur != null) (t - cur.t0) / (cur.until - cur.t0) else 0.0
        val side = cur?.side ?: 1.0

        wSleep.t = if (off && home) 1.0 else 0.0
        // OFF sits only at home, ERROR half-crouches at home, and CONNECTED relaxes to 0.3 after
        // RELAX_AFTER seconds.
        stand.t = when {
            off -> if (home) 0.0 else 1.0
            app == App.ERROR -> if (home) 0.55 else 1.0
            app == App.CONNECTED && since > RELAX_AFTER -> 0.3
            else -> 1.0
        }
        if (off && appSince < 0.0) stand.t = 0.0

        val goal = walkGoal()
        // Plugged, she stands at the socket and, 2.2 s after the click, steps back to 6; otherwise
        // she heads for walkGoal or stays where she is.
        restX = if (plugged) {
            if (sinceClick > 2.2 && !clicking) 6.0 else X_AT
        } else {
            goal ?: gait.x
        }

        // ———— head ————
        var neckT = if (off) noise(t * 0.7, 3.0) * 0.05 + 0.36 else noise(t, 3.0) * 0.08 + 0.5
        var tiltT = noise(t * 0.8, 5.0) * 4
        var shiftT = noise(t, 1.0) * 0.3
        if (off && home) {
            shiftT *= 0.5
            tiltT = 3 + noise(t * 0.4, 2.0) * 3
        }
        var curiousT = 0.0
        if (app == App.CONNECTING && plugPh == PlugPhase.HAND) {
            curiousT = (1 + noise(t, 4.0)) * 0.25 / 2
            neckT = 0.72
        }
        var zoomT = 0.0
        if (plugPh == PlugPhase.SHOW) {
            // SHOW progress drives the head: tilt and the curious bump follow p, and zoom eases
            // from 1 down toward 0.4 near the end.
            val p = (t - plugT0) / DUR_SHOW
            tiltT = -7 + 10 * smooth(0.6, 1.0, p)
            zoomT = 1 - smooth(0.75, 1.0, p) * 0.6
            curiousT = bump(p) * 0.3
            neckT = 0.42
        }
        var leanT = 0.0
        if (plugPh == PlugPhase.AIM || plugPh == PlugPhase.PUSH) {
            neckT = 0.55
            tiltT = -5.0
            leanT = 2.5
            zoomT = 0.7
        }
        if (clicking) {
            neckT = bump(clamp(sinceClick / 0.4, 0.0, 1.0)) * 0.1 + 0.62
            zoomT = 0.0
        }
        if (planting) {
            neckT = 0.8
            zoomT = 0.2
        }
        var liftT = 0.0
        if (app == App.NET_LOST) {
            neckT = 0.9
            zoomT = 0.4
            liftT = 0.4
        }
        var hideT = 0.0
        if (app == App.ERROR) {
            neckT = 0.12
            tiltT = 7.0
            hideT = 0.4
        }
        if (welcoming) {
            // The welcome head wobble fades between 1.2 and 1.8 s into the welcome.
            val wobble = 7 * sin(5 * wel)
            tiltT = (1 - smooth(1.2, 1.8, wel)) * wobble
            neckT = 0.7
        }
        if (k == "curious") {
            curiousT = side * bump(ap)
            neckT = 0.72
        }
        var winkT = if (k == "wink") bump(ap) else 0.0
        val shuffling = k == "shuffle" && ap > 0.05 && ap < 0.85
        if (k == "island") {
            liftT = bump(ap) * 0.6
            zoomT = 0.5
            neckT = 0.95
        }
        if (k == "sky") neckT = 0.85
        if (k == "moon") {
            tiltT = bump(ap) * -5
            neckT = 0.6
        }
        if (k == "plugLook") {
            tiltT = bump(ap) * 9
            zoomT = bump(ap) * 0.6
            neckT = 0.3
        }
        var lookLy = 0.0
        var lookRx = 0.0
        var lookRy = 0.0
        if (k == "cross") {
            val b = bump(ap)
            tiltT += 6 * b
            lookLy = -2.2 * b
            lookRx = 2.4 * b * side
            lookRy = b * 0.6
        }
        if (k == "sway") {
            val ph = 2 * PI * ap * 1.5
            val sw = sin(ph) * 0.8
            shiftT = bump(ap) * sw
            tiltT += 8 * sin(ph - 0.6) * bump(ap)
            leanT = 3 * sin(ph) * bump(ap)
        }
        // One hop per "hop" activity, shortly after it starts, since hopT then passes cur.t0.
        if (k == "hop" && ap > 0.05 && cur != null && hopT < cur.t0) hopT = t
        if (k == "shy") {
            val s = smooth(0.0, 0.25, ap) * (1 - smooth(0.8, 1.0, ap))
            neckT = lerp(neckT, 0.22, s)
            tiltT += 6 * s * -side
            leanT = -2 * s * side
        }
        var flirtBT = 0.0
        var winkLT = 0.0
        if (k == "flirt") {
            val f = smooth(0.0, 0.12, ap) * (1 - smooth(0.85, 1.0, ap))
            neckT = lerp(neckT, 0.66, f)
            leanT = f * 3.5
            liftT = f * 0.25
            // Two brow flicks at 20–31% and 33–44% of the activity, then a left wink over 50–76%.
            flirtBT = bump(clamp((ap - 0.2) / 0.11, 0.0, 1.0)) + bump(clamp((ap - 0.33) / 0.11, 0.0, 1.0))
            winkLT = bump(clamp((ap - 0.5) / 0.26, 0.0, 1.0))
        }
        var edgeWalk: Double? = null
        if (k == "edge" && cur != null) {
            // walk to the screen edge, peek out, walk back
            val out = ap < 0.66
            edgeWalk = if (out) -50.0 else restX
            val atEdge = gait.st == null && abs(gait.x - -50.0) < 0.6
            if (out && atEdge && cur.peekT == null) cur.peekT = t
            val peekT = cur.peekT
            val peek = if (peekT != null) clamp((t - peekT) / 1.6, 0.0, 1.0) else 0.0
            val peekLean = smooth(0.0, 0.2, peek) * (1 - smooth(0.85, 1.0, peek)) * (if (out) 1.0 else 0.0)
            leanT = -7 * peekLean
            curiousT = -0.6 * peekLean
            neckT = lerp(neckT, 0.9, peekLean)
            if (peek > 0.45 && peek < 0.65) winkT = bump((peek - 0.45) / 0.2)
            // Finishing the 1.6 s peek ends the activity early, and both the return phase and a
            // finished peek walk back to restX.
            if (out && peek >= 1.0) cur.until = min(cur.until, t + 0.01)
            if (!out || peek >= 1.0) edgeWalk = restX
        }
        // Calm mode damps head motion and removes lean entirely.
        if (calm) {
            tiltT *= 0.5
            flirtBT *= 0.5
            curiousT *= 0.5
            shiftT *= 0.2
            liftT *= 0.4
            leanT = 0.0
        }
        neck.t = neckT
        lift.t = liftT
        tilt.t = tiltT
        curious.t = curiousT
        zoom.t = zoomT
        hide.t = hideT
        shift.t = shiftT
        wink.t = winkT
        winkL.t = winkLT
        flirtB = flirtBT
        lean.t = leanT
        walkTo = if (calm) 0.0 else edgeWalk ?: restX
        inPlace = shuffling && !calm
        lLx.t = 0.0
        lLy.t = lookLy
        lRx.t = lookRx
        lRy.t = lookRy
        // She walks faster while CONNECTED before the plug is in.
        hurry = app == App.CONNECTED && !plugged

        // ———— arms ————
        val fs = if (dest != null) flagScreen(dest) else null
        val plantedNow = dest != null && planted.getValue(dest)
        // Rest angles drop in ERROR and NET_LOST; noise adds a small drift to the rest pose.
        val restBase = if (app == App.ERROR) 5.0 else if (app == App.NET_LOST) 8.0 else 12.0
        val restDeg = restBase + noise(t * 0.7, 7.0) * 5
        var armLT = restDeg + 4 * noise(t * 0.7, 8.0)
        var gripRRest = noise(t, 9.0) * 0.1 + 0.3
        var gripLT = noise(t, 10.0) * 0.1 + 0.3
        val sock = sockScr()
        val u = g.u
        val hang = PLUG_HANG * u
        val sockTop = Pt(sock.x, sock.y - hang)
        var armRT: Double
        var extRT: Double
        // The right hand carries the plug: raised while live, lowered when idle, and solved to
        // reach targets during SHOW, AIM, PUSH and PULL.
        if (handFree && !calm) {
            if (plugPh == PlugPhase.HAND) {
                if (live) {
                    armRT = 36 + noise(t * 0.9, 12.0) * 5
                    extRT = 0.05
                } else {
                    armRT = if (off && home) 16.0 else 24.0
                    extRT = 0.0
                }
            } else {
                armRT = restDeg
                extRT = 0.0
            }
            if (plugPh == PlugPhase.SHOW) {
                // SHOW holds the plug up in front at figure point (48.5, 37.5).
                val s = reach(Pt(local(48.5, 0.0).x, local(0.0, 37.5).y))
                armRT = s.deg
                extRT = s.ext
            }
            if (plugPh == PlugPhase.AIM) {
                val aim = aimPt()
                // While aiming before CONNECTED, the reach point trembles 0.4 units at 17 rad/s;
                // once CONNECTED the tremble is multiplied by 0.
                val s = reach(
                    Pt(aim.x, aim.y - hang + u * 0.4 * sin(t * 17) * (if (app == App.CONNECTED) 0.0 else 1.0)),
                )
                armRT = s.deg
                extRT = s.ext
            }
            if (plugPh == PlugPhase.PUSH || plugPh == PlugPhase.PULL) {
                val s = reach(sockTop)
                armRT = s.deg
                extRT = s.ext
            }
            gripRRest = 0.95
        } else {
            if (calm && handFree) {
                armRT = if (off) 16.0 else 30.0
                gripRRest = 0.95
            } else {
                armRT = restDeg
            }
            extRT = 0.0
        }
        var gripRT: Double
        // After a click the hand stays on the plug for 0.55 s, gripping hard for the first 0.3 s;
        // in NET_LOST it keeps holding.
        if (plugged && !calm && (sinceClick < 0.55 || app == App.NET_LOST)) {
            val s = reach(sockTop)
            armRT = s.deg
            extRT = s.ext
            gripRT = if (sinceClick < 0.3 || app == App.NET_LOST) 0.95 else 0.4
        } else {
            gripRT = gripRRest
        }
        var extLT: Double
        // The left arm moves to a fixed figure point during CHECKING, SWITCHING and aiming,
        // blended in over the first 0.4 s of the state.
        if ((app == App.CHECKING || app == App.SWITCHING || plugPh == PlugPhase.AIM) && !plugged) {
            val s = EimiGeom.armSolve(-1.0, 24.6, 56.7, last.ty)
            armLT = lerp(armLT, s.deg, smooth(0.0, 0.4, since))
            extLT = s.ext
        } else {
            if (app == App.CONNECTING && live) armLT = lerp(restDeg, 34.0, smooth(0.1, 0.6, since))
            extLT = 0.0
        }
        if (app == App.ERROR) {
            val s = EimiGeom.armSolve(-1.0, 25.4, 56.2, last.ty)
            armLT = s.deg
            extLT = s.ext
            gripLT = 0.2
        }
        // Planting raises the left arm to 150 and lowers it to 130 over the 0.9 s plant window.
        if (planting && !clicking) {
            armLT = 150 - 20 * smooth(0.4, 0.9, (t - plantT) / 0.9)
            gripLT = 1.0
        }
        var elbowLT = 0.0
        var wristLT = 0.0

        /** left-hand wave at time [tt] into the wave */
        fun waveL(tt: Double) {
            val w = EimiGeom.waveArm(tt, restDeg, calm)
            armLT = w.sh
            elbowLT = w.el
            wristLT = w.wr
            gripLT = w.grip
        }

        if (welcoming) waveL(wel - 0.1)
        if (k == "flag" && fs != null && !waiting) {
            armLT = lerp(armLT, 100.0, 0.8)
            extLT = 0.3
        }
        if (k == "hello") waveL(ap * ACT_DUR.getValue("hello"))
        if (k == "island") {
            val b = bump(ap)
            armLT = lerp(armLT, 118.0, b)
            extLT = max(extLT, b * 0.4)
            gripLT = 1.0
        }
        if (k == "sway") {
            val ph = 2 * PI * ap * 1.5 + 0.8
            armRT += sin(ph) * 10 * bump(ap)
            armLT -= 10 * sin(ph) * bump(ap)
        }
        if (k == "shy") {
            val s = smooth(0.0, 0.3, ap) * (1 - smooth(0.8, 1.0, ap))
            val cup = cupArms(32.0, 49.0, 5.5)
            armRT = lerp(armRT, cup.aR, s)
            armLT = lerp(armLT, cup.aL, s)
            extRT = lerp(extRT, cup.eR, s)
            extLT = lerp(extLT, cup.eL, s)
            gripLT = 0.2
            gripRT = 0.2
        }
        if (k == "flirt") {
            val f = smooth(0.0, 0.12, ap) * (1 - smooth(0.85, 1.0, ap))
            armLT = lerp(armLT, 64.0, f)
            elbowLT = 70 * f
            wristLT = -30 * f
            gripLT = lerp(gripLT, 1.0, f)
            if (!handFree) armRT = lerp(armRT, 4.0, f)
        }
        if (k == "proud") {
            val b = bump(ap)
            armLT = lerp(armLT, 35.0, b)
            if (!handFree) armRT = lerp(armRT, 35.0, b)
        }
        if (k == "plugLook") {
            val b = bump(ap)
            armRT = lerp(armRT, 40.0, b)
            extRT = b * 0.1
        }
        // A hop raises both arms with height and lowers them on the crouch; the right arm joins
        // only while the plug is in.
        val hop = EimiGeom.hopCurve(t - hopT)
        armLT += smooth(0.0, 1.0, hop.hop / 3.6) * 26 - hop.crouch * 8
        if (!handFree) armRT += 26 * smooth(0.0, 1.0, hop.hop / 3.6) - hop.crouch * 8
        val gaitShift = gait.shift
        armLT -= 8 * gaitShift
        // The arms counter-swing against the gait sway, the right one only while holding the plug.
        val armRGoal = if (plugPh == PlugPhase.HAND) armRT + 5 * gaitShift else armRT
        elbowR.t = 0.0
        elbowL.t = elbowLT
        wristR.t = 0.0
        wristL.t = wristLT
        armR.t = EimiGeom.nearDeg(armRGoal, armR.x)
        armL.t = EimiGeom.nearDeg(armLT, armL.x)
        extR.t = extRT
        extL.t = extLT
        gripR.t = gripRT
        gripL.t = gripLT
        // armR gets stiffer while aiming or pushing and softer during a pull or in the first 0.5 s
        // after returning to HAND.
        armR.w = when {
            calm -> 5.0
            plugPh == PlugPhase.AIM || plugPh == PlugPhase.PUSH -> 12.0
            plugPh == PlugPhase.PULL || (plugPh == PlugPhase.HAND && t - plugT0 < 0.5) -> 6.0
            app == App.ERROR -> 4.5
            else -> 7.5
        }
        armL.w = if (calm) 5.0 else if (app == App.ERROR) 4.5 else 7.5

        // ———— feelings ————
        if (off) wCalm.t = 1.0
        if (welcoming && wel > 0.15 && wel < 1.6) wHappy.t = 1.0
        if (clicking) {
            wHappy.t = max(wHappy.t, smooth(0.08, 0.2, sinceClick))
            wSurprise.t = if (sinceClick < 0.16) 0.5 else 0.0
            wCheeks.t = 0.8
        }
        if (planting) {
            wProud.t = 1.0
            wHappy.t = max(wHappy.t, 0.3)
        }
        if (app == App.CONNECTED) {
            wCheeks.t = max(wCheeks.t, if (wel < 2.6) 0.9 else 0.3)
            if (since > RELAX_AFTER) wCalm.t = 0.3
        }
        if (t < reliefUntil) {
            wRelief.t = 1.0
            // Relief's happy target ramps up over the 1.4 s relief window.
            wHappy.t = smooth(0.35, 0.6, 1 - (reliefUntil - t) / 1.4)
        }
        if (k == "hello") wHappy.t = 0.85
        if (k == "shy") wShy.t = if (ap > 0.08 && ap < 0.82) 1.0 else 0.0
        if (k == "flirt") {
            wFlirt.t = if (ap > 0.05 && ap < 0.86) 1.0 else 0.0
            wHappy.t = max(wHappy.t, 0.25)
        }
        if (k == "proud") wProud.t = if (bump(ap) > 0.3) 1.0 else 0.0
        if (k == "moon") wCalm.t = 0.6
        if (t - boopT < 0.9 && app == App.CONNECTED) wLaugh.t = 1.0
        if (t - sayT < 0.35 && toastVisible) wSurprise.t = max(wSurprise.t, 0.6)
        if (app == App.NET_LOST) wWorry.t = 1.0
        if (app == App.ERROR) wSad.t = 1.0
        wSquint.t = if (t - boopT < 0.2 && app != App.CONNECTED) 1.0 else 0.0
        if (plugPh == PlugPhase.SHOW) wFocus.t = 0.85
        if (plugPh == PlugPhase.AIM || plugPh == PlugPhase.PUSH) {
            wFocus.t = max(wFocus.t, if (app == App.CONNECTED) 0.6 else 0.4)
        }
        // A 0.11 s squash follows a boop and a 0.1 s one follows a click.
        squash.t = if (t - boopT < 0.11 || (plugged && sinceClick < 0.1)) 1.0 else 0.0
        scheduleBlink(off)
        // The shy activity forces one double blink near its middle.
        if (k == "shy" && ap > 0.5 && ap < 0.53) forceBlink("double")
        // The welcome triggers a single hop, because hopT then passes welcomeT.
        if (welcoming && wel > 0.05 && hopT < welcomeT) hopT = t

        // ———— body turn ————
        var turnT = noise(t * 0.6, 11.0) * 0.12
        if (live && plugPh == PlugPhase.HAND && abs(walkTo - gait.x) > 0.6) turnT = sign(walkTo - gait.x) * 0.55
        if (plugPh == PlugPhase.AIM || plugPh == PlugPhase.PUSH || plugPh == PlugPhase.PULL) turnT = 0.45
        if ((arriving && plantedNow || welcoming && wel < 1.0 || k == "flag") && fs != null) turnT = 0.6
        if (app == App.NET_LOST) turnT = 0.35
        if (k == "shy") turnT = side * -0.55 * smooth(0.0, 0.3, ap) * (1 - smooth(0.8, 1.0, ap))
        if (k == "flirt") turnT = -0.15
        turn.t = if (calm) turnT * 0.5 else turnT

        // ———— saccades and gaze ————
        if (t >= sacAt) {
            sacX = (rng.next() * 2 - 1) * 1.7
            sacY = (rng.next() * 2 - 1) * 0.9 + 0.3
            sacAt = t + 0.7 + rng.next() * 2.2
        }
        val (gazeX, gazeY) = gazeTarget(k, fs, welcoming, wel, ap, plantedNow)
        gx.t = gazeX
        gy.t = gazeY
        // Both stiffnesses are reset every tick, so their constructor values only apply before the
        // first tick.
        wShy.w = 3.2
        wFlirt.w = 10.0
        for (f in feelings) f.step(dt)
    }

    // Steps the springs whose targets planEimi set, then gait, body lift, colour, heart and gear;
    // it must run after planEimi in the same tick.
    private fun stepAll(dt: Double) {
        if (inject == "freeze") return
        val app = app
        val since = t - appSince
        for (s in listOf(
            turn, gx, gy, squash, heartA, lift, curious, zoom, hide, shift, wink, winkL,
            extR, extL, gripR, gripL, lean, lLx, lLy, lRx, lRy,
        )) {
            s.step(dt)
        }
        bumpH.t = 0.0
        bumpH.step(dt)
        // Calm raises z to 1.0 on stand and the arms; the right arm also gets 1.0 during PUSH/PULL
        // and for 0.7 s after the plug phase becomes HAND.
        stand.z = if (calm) 1.0 else 0.5
        armR.z = if (calm) 1.0 else 0.62
        armL.z = armR.z
        if (plugPh == PlugPhase.PULL || plugPh == PlugPhase.PUSH || (plugPh == PlugPhase.HAND && t - plugT0 < 0.7)) {
            armR.z = 1.0
        }
        for (b in listOf(stand, armR, armL, tilt, neck, elbowR, elbowL, wristR, wristL)) b.step(dt)
        stepGait(dt)
        val hop = if (calm) EimiGeom.Hop.NONE else EimiGeom.hopCurve(t - hopT)
        // The body lift combines standing, lift, hop, crouch and gait bob; lagY and lagX follow it
        // and the horizontal position.
        val bodyTy = EimiGeom.bodyTy(clamp(stand.x, 0.0, 1.0), lift.x, hop.hop, hop.crouch, gait.bob)
        lagY.t = bodyTy
        lagY.z = if (calm) 1.0 else 0.28
        lagY.step(dt)
        lagX.t = (shift.x + gait.shift) * 0.9 + gait.x
        lagX.z = if (calm) 1.0 else 0.3
        lagX.step(dt)
        hc = hop
        tyNow = bodyTy
        col.set(stateColor(app))
        col.step(dt)

        // ———— heart ————
        heartA.t = when (app) {
            App.SWITCHING, App.CONNECTING -> 0.95
            App.ERROR -> 0.45
            App.OFF -> 0.25
            App.NET_LOST -> 0.7
            App.CHECKING, App.CONNECTED -> 1.0
        }
        // Heart pulse decays with tau DUR_PULSE from hPulseT and is zero before it.
        val pulse = exp(-max(0.0, t - hPulseT) / DUR_PULSE) * (if (t >= hPulseT) 1.0 else 0.0)
        hGlow.t = pulse * 0.4 + when (app) {
            App.SWITCHING -> 0.9
            App.ERROR -> 0.2
            App.NET_LOST -> 0.45
            App.OFF -> 0.15
            App.CONNECTING -> 1.0
            App.CHECKING -> 0.8
            App.CONNECTED -> 0.55
        }
        for (s in listOf(hfA, hOpen, hGlow)) s.step(dt)

        // Glow after the later of planting or welcome decays with 0.9 s tau; it shortens the
        // CONNECTED beat and raises its amplitude.
        val glowAt = max(plantT, welcomeT)
        val glow = exp(-max(0.0, t - glowAt) / 0.9) * (if (t >= glowAt) 1.0 else 0.0)
        // Beat period in seconds; e.g. 0.56 s while connecting and 1.0 s when connected without
        // glow or calm.
        val period = if (calm) {
            1.5
        } else if (wSleep.x > 0.6) {
            1.7
        } else {
            when (app) {
                App.SWITCHING -> 0.6
                App.ERROR -> 1.4
                App.NET_LOST -> 0.82
                App.CONNECTING -> 0.56
                App.CHECKING -> 0.66
                else -> if (wCalm.x > 0.2) 1.3 else 1.0 - 0.3 * glow
            }
        }

        /** gaussian bump of a heartbeat at phase [c] */
        fun gg(p: Double, c: Double): Double {
            val z = (p - c) / 0.05
            return exp(-(z * z))
        }

        // Two peaks per cycle, at 4% and 22%, the second at 0.6 strength; with period 1.0 they
        // fall 0.04 s and 0.22 s into each beat.
        beatPh += dt / period
        val ph = beatPh % 1.0
        beat = if (calm) 0.0 else (gg(ph, 0.04) + gg(ph, 0.22) * 0.6) * heartA.x
        beatAmp = (if (app != App.CONNECTING && app != App.SWITCHING) 0.11 else 0.16) + glow * 0.12

        gearW.t = gearTarget(since)
        gearW.w = if (app == App.ERROR) 16.0 else 2.4
        gearW.step(dt)
        // gearW.x is stiffer in ERROR (16) so the stutter kicks show.
        gear += gearW.x * 360 * dt
        // Breathing slows from 3.2 s to 4.8 s per cycle as sleep rises, with ±15% noise.
        brPh += dt / (lerp(3.2, 4.8, wSleep.x) * (1.0 + noise(t * 0.5, 13.0) * 0.15))
    }

    // Hides the toast once the CONNECTED auto-hide time passes.
    private fun stepToast() {
        val hideAt = toastHideAt
        if (hideAt != null && t >= hideAt) {
            toastVisible = false
            toastHideAt = null
        }
    }

    // ==================== thought bubble ====================

    private fun bubWanted(): Boolean {
        if (inject == "bubalways") return true
        if (app == App.OFF && !(t < bubHideUntil)) {
            return abs(gait.x) < 0.6 && gait.st == null && plugPh == PlugPhase.HAND &&
                stand.x < 0.25 && t - appSince > 0.9
        }
        return false
    }

    /** bubble tail x, following the head */
    private fun bubTip() = clamp(local(last.headX, 0.0).x - g.cx, -51.0, 51.0)

    // On appearing, the bubble snaps its scale and tail in place, then springs to full size;
    // hiding shrinks it toward BUB_K_OUT while fading faster.
    private fun stepBub(dt: Double) {
        val want = bubWanted()
        // "bubjump" uses a separate bouncy scale in bubOld, reset to 0.72 on each appearance, with
        // the tail pinned to the head.
        if (inject == "bubjump") {
            val op = bubOld ?: Bouncy(0.7, 16.0, 0.55).also { bubOld = it }
            if (want && bubA.t == 0.0) { op.x = 0.72; op.v = 0.0; bubShownAt = t }
            bubA.t = if (want) 1.0 else 0.0
            bubA.w = if (want) 12.0 else 20.0
            op.t = if (!want) 0.9 else 1.0
            op.step(dt)
            bubA.step(dt)
            bubTx.snap(bubTip())
            return
        }
        if (want && bubA.t == 0.0) {
            bubK.snap(if (calm) 1.0 else BUB_K_IN)
            bubTx.snap(bubTip())
            bubShownAt = t
            sayT2 = t
        }
        bubA.t = if (want) 1.0 else 0.0
        bubA.w = if (want) 14.0 else 24.0
        bubK.t = if (want) 1.0 else BUB_K_OUT
        bubK.w = if (!want) 24.0 else 14.0
        bubK.step(dt)
        bubA.step(dt)
        // Calm shows the bubble at full scale instantly and freezes its scale while it hides.
        if (calm) bubK.snap(if (!want) bubK.x else 1.0)
        bubTx.t = bubTip()
        bubTx.step(dt)
    }

    // Bubble box: tipY sits 0.235 r above the centre, and the top lies BUB_TAIL + BUB_H - 1 = 50
    // px above the tip.
    fun bubGeom(): BubGeom {
        val tipY = g.cy - g.r * 0.235
        val y = tipY - BUB_TAIL - BUB_H + 1
        return BubGeom(g.cx - 69.0, y, tipY, g.cx, y + 22.0)
    }

    // ———— advance ————

    fun tick(dt: Double = DT) {
        t += dt
        dtLast = dt
        planScenes(dt)
        planSym(dt)
        planEimi(dt)
        stepAll(dt)
        stepToast()
        stepBub(dt)
    }

    // Runs whole ticks only: 0.02 s of real time gives two ticks (0.01667 s) and keeps 0.00333 s
    // for the next call.
    fun advance(dt: Double) {
        acc += dt
        while (acc >= DT) { tick(DT); acc -= DT }
    }

    /** switch to a state and run the simulation for [seconds] */
    fun settle(s: App, seconds: Double = SETTLE_S) {
        setApp(s)
        repeat((seconds / DT).toInt()) { tick(DT) }
        acc = 0.0
    }

    // ==================== types ====================

    class Act(val k: String, val t0: Double, val until0: Double, val side: Double) {
        var peekT: Double? = null
        var until = until0
    }

    enum class App { OFF, CONNECTING, CHECKING, SWITCHING, CONNECTED, NET_LOST, ERROR }

    // kind is null before the first blink; next is when scheduleBlink may start one.
    class Blink {
        var kind: String? = null
        var t0 = -9.0
        var next = 2.4
    }

    class BubGeom(val x: Double, val y: Double, val tipY: Double, val cx: Double, val cy: Double)

    class BubOut(
        val a: Double, val k: Double, val x: Double, val y: Double,
        val cx: Double, val cy: Double, val tip: Double,
    )

    private class Cup(val aR: Double, val aL: Double, val eR: Double, val eL: Double)

    // x, y is the top-left corner; cx and cy are computed centres.
    class FlagRect(val x: Double, val y: Double, val w: Double, val h: Double) {
        val cx get() = x + w / 2
        val cy get() = y + h / 2
    }

    // sx, sy scale figure units to pixels; figure x 32 and y anchorY map to screen (x0, y0).
    class Frame(val sx: Double, val sy: Double, val anchorY: Double, val x0: Double, val y0: Double)

    // Index 0 is the left foot and 1 the right; last = 1 makes the first in-place shuffle start
    // with the left foot.
    class Gait {
        var x = 0.0
        /** foot positions, left and right */
        val f = doubleArrayOf(-8.0, 8.0)
        val up = doubleArrayOf(0.0, 0.0)
        val rot = doubleArrayOf(0.0, 0.0)
        var st: Step? = null
        var last = 1
        var endT = -9.0
        var landT = -9.0
        var shift = 0.0
        var bob = 0.0
        var dir = 0.0

        /**
         * i is the foot, from/to its x, t0 the start and t the duration, bx0/bx1 the body's start
         * and end x, and up the lift height.
         */
        class Step(
            val i: Int, val from: Double, val to: Double, val t0: Double, val t: Double,
            val bx0: Double, val bx1: Double, val up: Double,
        )
    }

    class Geo(
        val w: Double, val h: Double,
        val b: Double, val cx: Double, val cy: Double, val r: Double, val rw: Double,
        val sb: Double, val botTop: Double,
    ) {
        val u: Double = r / 100
        val hy: Double = cy + 0.56 * r
        val sF: Double = 0.8 * r / 52
    }

    enum class PlugPhase { HAND, SHOW, AIM, PUSH, IN, PULL }

    class Pt(val x: Double, val y: Double)

    class Transition(val t: Double, val s: String)
}
