/*
 * Simulates an animated status "island" that drops out of a camera point, opens into a pill
 * showing a stage, and collapses back into that point. Each update(dt) advances the virtual clock
 * vt and runs its steps in a fixed order: chooseStage reconciles appStage/appServer with the
 * current stage under dwell times, runPhase moves the phase machine from spring positions,
 * setTargets aims every spring for that phase, and the springs are integrated in substeps.
 * render() then turns spring values, the flag flip sequence, text lines and timers into a Frame,
 * and probe summarizes a frame. Geometry is recomputed on every call from width, sb, btnTop,
 * underBar and cam. render writes lastComet and each text line's last opacity and scale, and the
 * next update reads them back, so render should run after each update.
 */
package ru.valvotra.vpn.ui.compose.island

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cbrt
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Движок «острова»: стейт-машина фаз, пружины и сборка кадра для отрисовки.
 *
 * Движок не рисует камеру/плашку сам: отдаёт [source] (куда остров схлопывается при drop/sink)
 * и учитывает [underBar] (остров ложится под status bar).
 */
class IslandEngine {

    /**
     * Lifecycle: HIDDEN→DROP→OPEN while a stage is shown, then SHRINK→ATTACH→SINK→HIDDEN on
     * closing; SHRINK and ATTACH return to OPEN, and SINK returns to DROP, if a stage is requested
     * again.
     */
    enum class Phase { HIDDEN, DROP, OPEN, SHRINK, ATTACH, SINK }
    /**
     * Drives colorOf, dwell, isTwoLine and isWaiting; ERROR and SWITCHING use the taller two-line
     * height.
     */
    enum class Stage { CONNECTING, CHECKING, SWITCHING, CONNECTED, ERROR }

    /** underBar: остров располагается под status bar, без шейки к камере. */
    var underBar: Boolean = false

    // --- окружение ---
    var width = 393.0
    /**
     * width is used for centering and, minus 2×MARGIN, caps the content width.
     */
    var height = 852.0
    /** Высота status bar. */
    var sb = 0.0
    /** Верх кнопки: нижняя граница зоны, в которую должен уместиться остров. */
    var btnTop = 300.0
    /** Где камера. */
    enum class Cam { CENTER, LEFT, NONE }
    /**
     * Selects which branch of source() places the point the island grows from and collapses into.
     */
    var cam: Cam = Cam.CENTER
    /** Координата центра камеры по X; NaN → значение по умолчанию для [cam]. */
    var camX: Double = Double.NaN
    /** Координата центра камеры по Y; NaN → значение от [sb]. */
    var camY: Double = Double.NaN
    /** Упрощённая анимация: без рывков, искр и радара. */
    var calm = false
    /** Предпочтительная ширина содержимого острова. */
    var widthRec = WIDTH_REC
    /**
     * Fallback camera centre Y, e.g. sb = 24 gives 10.8, and sb = 0 gives the floor of 9.
     */
    private fun camYDefault(): Double = max(9.0, sb * 0.45)

    /** Зазор между status bar и верхом острова. */
    fun topGap(): Double {
        // Without underBar the gap is a fixed 6. With underBar, e.g. sb = 24: 24+24+56+8 = 112 ≤
        // btnTop 300 gives 24; with btnTop = 70 the fallback 70−8−32−24 = 6 is raised to MIN_GAP
        // 8, and the result is always held within 8..24.
        if (!underBar) return TOP_NORMAL
        // полная геометрия помещается над кнопкой — предпочтительный зазор
        val preferred = sb + EDGE_GAP + NORMAL.hErr + MIN_GAP
        if (preferred <= btnTop) return EDGE_GAP
        return min(EDGE_GAP, max(MIN_GAP, btnTop - MIN_GAP - COMPACT.hErr - sb))
    }

    /** Куда остров схлопывается при drop/sink. */
    class Source(val x: Double, val y: Double, val r: Double, val hw: Double)
    /**
     * Under the bar the source is the centre of the island's normal slot, with no neck width (hw
     * 0), since neckPath is skipped when underBar is set.
     */
    fun source(): Source = if (underBar) {
        val ox = if (cam == Cam.LEFT && !camX.isNaN()) camX else width / 2.0
        val t = normalTop()
        val oy = t + geo().h / 2.0
        Source(ox, oy, 5.0, 0.0)
    } else when (cam) {
        Cam.LEFT -> {
            // A left camera defaults to x = 21 when camX is unset.
            val ox = if (camX.isNaN()) 21.0 else camX
            val oy = if (camY.isNaN()) camYDefault() else camY
            Source(ox, oy, 5.0, 4.6)
        }
        Cam.NONE -> {
            val ox = width / 2.0
            // With no camera the island comes from just above the screen edge (y = −2) with zero
            // radius and a wider neck base.
            Source(ox, -2.0, 0.0, 6.5)
        }
        Cam.CENTER -> {
            val ox = width / 2.0
            val oy = if (camY.isNaN()) camYDefault() else camY
            Source(ox, oy, 5.0, 4.6)
        }
    }

    /** Верх острова в обычной раскладке: status bar + [topGap]. */
    private fun normalTop(): Double = sb + topGap()

    /** Полная геометрия не помещается над [btnTop] — нужна компактная. */
    fun needCompact(): Boolean = sb + (if (underBar) EDGE_GAP else TOP_NORMAL) + NORMAL.hErr + MIN_GAP > btnTop
    val compact: Boolean get() = needCompact()
    /**
     * COMPACT has h equal to hErr (32), so two-line stages do not grow and instead alternate their
     * lines.
     */
    fun geo(): Geo = if (compact) COMPACT else NORMAL

    /** Верх острова: в компактном режиме без underBar — относительно камеры, иначе [normalTop]. */
    private fun islTop(): Double = if (needCompact() && !underBar) {
        if (cam == Cam.CENTER) source().y + 5.5 else 5.0
    } else normalTop()

    /**
     * ERROR and SWITCHING reserve hErr (56 in NORMAL, 32 in COMPACT); other stages use h.
     */
    private val curHeight: Double
        get() = if (isTwoLine(stage)) geo().hErr else geo().h

    /**
     * Per-segment offset, rotation in degrees, opacity and glow, computed in render from asmTime.
     */
    class Segment(val off: Double, val rot: Double, val opacity: Double, val glow: Double)
    /**
     * The key ignores kind, and a null b equals an empty b, so specs that differ only there count
     * as the same text in pushText.
     */
    class TextSpec(val a: String, val b: String? = null, val kind: String? = null) {
        val key: String get() = "$a|${b ?: ""}"
    }
    class TextOut(val spec: TextSpec, val opacity: Double, val scale: Double)

    /** Сводка кадра и состояния движка. */
    class Probe(
        val phase: Phase, val stage: Stage?,
        val x: Double, val y: Double, val w: Double, val h: Double,
        val cx: Double, val cy: Double, val vis: Double, val cop: Double, val tw: Double,
        val sinceOpen: Double?,
        val slotX: Double, val icoX: Double,
        val flag: String,
    )

    /** Снимок кадра — что рисовать композу. */
    class Frame(
        val shown: Boolean,
        val x: Double, val y: Double, val w: Double, val h: Double, val cx: Double, val vis: Double,
        val bodyA: Double, val r: Double, val neck: List<Pair<Double, Double>>, val neckK: Double,
        val radarA: Double, val radarL: Double, val radarStart: Double, val radarWideA: Double,
        val cop: Double, val targetW: Double, val mini: Double,
        val slotA: Double, val slotScale: Double, val slotSat: Double, val slotBright: Double,
        val texts: List<TextOut>, val textSum: Double,
        val segments: List<Segment>, val shieldScale: Double, val fillA: Double,
        val chkP: Double, val chkA: Double, val exA: Double,
        val sparkA: Double, val sparkStart: Double, val sparkWideStart: Double,
        val eyesA: Double, val eyeBlink: Double, val lookX: Double, val lookY: Double,
        val waveP: Double, val pingA: Double, val pingPh: Double,
        val flapTop: String, val flapBottom: String, val flapTopAngle: Double, val flapBottomAngle: Double,
        val flipping: Boolean,
        val flapA: String, val flapB: String,
        val colR: Int, val colG: Int, val colB: Int,
        val stage: Stage?, val phase: Phase,
        val icoX: Double, val slotX: Double,
        val compact: Boolean, val fs: Double, val fs2: Double,
        val textLeft: Double, val textWidth: Double,
    ) {
        companion object {
            /**
             * A hidden frame whose colour equals BLUE and whose waveP is −1, the value render uses
             * when no wave plays.
             */
            val EMPTY = Frame(false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, emptyList(), 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0, emptyList(), 0.0,
                emptyList(), 1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, -1.0, 0.0,
                0.0, "auto", "auto", 0.0, 0.0, false, "auto", "auto", 59, 130, 246, null, Phase.HIDDEN,
                0.0, 0.0, false, 13.0, 11.5, 0.0, 0.0)
        }
    }

    /**
     * padL/ico/gap/padR/slot lay out the content row, h/hErr are heights, drop is the blob size in
     * DROP/SHRINK, and miniW/miniH are the small pill kept after CONNECTED.
     */
    class Geo(val padL: Double, val ico: Double, val gap: Double, val padR: Double, val slot: Double,
              val h: Double, val hErr: Double, val fs: Double, val fs2: Double, val drop: Double,
              val miniW: Double, val miniH: Double, val ping0: Double, val ping1: Double)

    // ═══════════ параметры ═══════════
    companion object {
        val NORMAL = Geo(6.0, 28.0, 8.0, 9.0, 22.0, 40.0, 56.0, 13.0, 11.5, 26.0, 56.0, 24.0, 12.0, 18.0)
        val COMPACT = Geo(5.0, 22.0, 6.0, 7.0, 18.0, 32.0, 32.0, 12.0, 12.0, 20.0, 48.0, 20.0, 9.0, 12.0)
        /**
         * contentW is min(WIDTH_REC, width − 20): width 393 gives 256, width 260 gives 240.
         */
        const val MARGIN = 10.0; const val WIDTH_REC = 256.0
        const val TOP_NORMAL = 6.0   // зазор сверху без underBar
        const val EDGE_GAP = 24.0    // underBar: предпочтительный зазор под status bar
        const val MIN_TOP_GAP = 8.0
        const val MIN_GAP = 8.0      // underBar: нижний предел зазора
        /**
         * Six assembly segments; ASM_END is the asmTime after which sparks and eyes may appear.
         */
        const val NSEG = 6; const val ASM_END = 0.73
        /**
         * Waiting longer than SLOW_AFTER seconds ramps wA from 0 to 1 over the next 6 s; compact
         * two-line text swaps every ERR_LINE_S seconds.
         */
        const val SLOW_AFTER = 6.0; const val ERR_LINE_S = 1.8
        val FLAG_IDS = listOf("auto", "fr", "it", "md", "ee", "lv", "at", "de", "nl", "fi", "us", "kz")
        /** Алиасы id → канонический id флага. */
        val FLAG_ALIASES = mapOf("usa" to "us")
        val BLUE = intArrayOf(59, 130, 246); val GREEN = intArrayOf(0, 255, 163); val RED = intArrayOf(239, 68, 68)
        fun colorOf(st: Stage) = when (st) { Stage.CONNECTED -> GREEN; Stage.ERROR -> RED; else -> BLUE }
        /**
         * Minimum seconds a stage stays before chooseStage may replace it or start closing.
         */
        fun dwell(st: Stage) = when (st) {
            Stage.CONNECTING, Stage.CHECKING -> 0.5; Stage.SWITCHING -> 0.7
            Stage.CONNECTED -> 0.75; Stage.ERROR -> 0.8
        }
        fun isTwoLine(st: Stage?) = st == Stage.ERROR || st == Stage.SWITCHING
        fun isWaiting(st: Stage?) = st == Stage.CONNECTING || st == Stage.CHECKING || st == Stage.SWITCHING
        /** Пружина по времени отклика и коэффициенту демпфирования. */
        fun rd(response: Double, damping: Double) = ISpring(0.0, (2 * PI / response).pow(2), damping)
        fun easeOut(t: Double) = 1 - (1 - t).pow(3)
        /**
         * Starts at 0, ends at 1 and overshoots in between, e.g. t = 0.8 gives about 1.053.
         */
        fun easeBack(t: Double): Double { val c1 = 1.9; return 1 + (c1 + 1) * (t - 1).pow(3) + c1 * (t - 1).pow(2) }
        /**
         * Always in [0, 1), also for negatives: frac(−0.25) = 0.75.
         */
        fun frac(x: Double) = x - floor(x)
        fun clamp01(x: Double) = max(0.0, min(1.0, x))
        fun lerp(a: Double, b: Double, t: Double) = a + (b - a) * t
    }

    // ═══════════ состояние ═══════════
    var vt = 0.0; private set
    /**
     * Set when appStage becomes null after the dwell; the island then animates out while stage
     * keeps its last value until SINK ends.
     */
    private var closing = false
    var phase: Phase = Phase.HIDDEN; private set
    private var phaseT = 0.0
    var stage: Stage? = null; private set
    private var stageT = 0.0
    /**
     * targetW is the full content width, set from contentW on each stage entry; 24 holds only
     * until the first stage.
     */
    private var server = "auto"; private var targetW = 24.0
    private var errLine = 0; private var errLineT = 0.0
    private var errAlpha = 0.0; private var checkAlpha = 0.0

    // таймер сборки (vt)
    private var asmTime = 0.0
    // флаг: последовательность перелистывания и текущий индекс
    private var flSeq = listOf("auto"); private var flagIndex = 0; private var flagTime = 0.0
    /**
     * The flag currently shown; during a flip it follows flSeq[flagIndex].
     */
    var flag: String = "auto"; private set
    private var pingPhase = 0.0; private var radarPhase = 0.0; private var sweepPhase = 0.0
    // позиция головы кометы с прошлого кадра (относительно центра иконки)
    private var lastComet: Pair<Double, Double>? = null; private var lookX = 0.0; private var lookY = 0.0
    /** Источник направления взгляда (x, y); без хука — последняя позиция кометы. */
    var lookHook: (() -> Pair<Double, Double>)? = null
    /**
     * Only set when null, so consecutive waiting stages keep the first entry time for blinking and
     * the slow-down ramp.
     */
    private var waitT0: Double? = null   // время входа в ожидающую стадию

    /**
     * Seconds spent in the current OPEN phase, otherwise null.
     */
    val sinceOpen: Double? get() = if (phase == Phase.OPEN) vt - phaseT else null
    val isClosing: Boolean get() = closing

    // ═══════════ пружины ═══════════
    class ISpring(x0: Double, val k0: Double, val zeta0: Double) {
        var x = x0; var v = 0.0; var t = x0
        fun to(target: Double) = apply { t = target }
        fun set(value: Double) = apply { x = value; t = value; v = 0.0 }
        fun kick(vel: Double) = apply { v += vel }
        fun step(dt: Double, calm: Boolean) {
            // Calm mode raises damping to at least critical, which removes overshoot, and stiffens
            // by 1.3×.
            val zeta = if (calm) max(1.0, zeta0) else zeta0
            val s = if (calm) k0 * 1.3 else k0
            val f = -s * (x - t) - 2 * zeta * sqrt(s) * v
            // Velocity is updated first and the new velocity moves x (semi-implicit Euler), which
            // update further stabilises with substeps.
            v += f * dt; x += v * dt
        }
    }
    /**
     * Width and height start at 6, matching the blob size that runPhase snaps to when leaving
     * HIDDEN.
     */
    private val springWidth = rd(0.42, 0.74).set(6.0)
    private val springHeight = rd(0.36, 0.8).set(6.0)
    private val springY = rd(0.40, 0.86)
    private val springCenterX = rd(0.45, 0.90)
    private val springDeltaX = ISpring(0.0, 1400.0, 0.12)
    private val springNeck = rd(0.40, 0.80)
    private val springVisible = rd(0.35, 1.0)
    private val springCollapse = rd(0.3, 1.0)
    private val springMini = ISpring(0.0, 300.0, 1.0)
    private val springPop = rd(0.32, 0.55)
    private val springShake = rd(0.28, 0.45)
    private val springErr = rd(0.3, 1.0)
    private val springAccent = ISpring(0.0, 240.0, 0.62)
    private val springFlapA = ISpring(0.0, 260.0, 1.0)
    private val springSpark = ISpring(0.0, 120.0, 1.0)
    private val springRadar = ISpring(0.0, 120.0, 1.0)
    /**
     * Start values equal the targets setTargets gives a non-connected stage (0.16 length, 0.30
     * speed).
     */
    private val springRadarL = ISpring(0.16, 70.0, 1.0)
    private val springRadarV = ISpring(0.30, 30.0, 1.0)
    private val springPing = ISpring(0.0, 60.0, 1.0)
    private val springEyes = ISpring(0.0, 140.0, 1.0)
    private val springRim = ISpring(0.0, 120.0, 1.0)
    private val springSbHide = ISpring(0.0, 200.0, 1.0)
    /**
     * update steps only the springs listed here; a spring left out would never move.
     */
    private val springs = listOf(springWidth, springHeight, springY, springCenterX, springDeltaX, springNeck,
        springVisible, springCollapse, springMini, springPop, springShake, springErr, springAccent,
        springFlapA, springSpark, springRadar, springRadarL, springRadarV, springPing, springEyes, springRim,
        springSbHide)

    /**
     * Smoothed RGB accent; update eases it toward accentTarget, and render rounds it into
     * colR/colG/colB.
     */
    private val accentCurrent = doubleArrayOf(59.0, 130.0, 246.0)
    private val accentTarget = doubleArrayOf(59.0, 130.0, 246.0)

    // ═══════════ стейт-машина фаз ═══════════
    private fun goPhase(p: Phase) { phase = p; phaseT = vt }

    /** Вход в стадию: текст, цвет акцента, таймер ожидания, перелистывание флага при смене сервера. */
    private fun enterStage(st: Stage) {
        // Must run before server is updated: the flip starts from the flag the running sequence is
        // heading to and goes to the new server.
        if (st == Stage.SWITCHING) flapGo(flapLanding(), appServer)
        stage = st; stageT = vt; server = appServer
        if (isWaiting(st)) { if (waitT0 == null) waitT0 = vt } else waitT0 = null
        // The width is fixed on stage entry, so widthRec or width changes take effect on the next
        // stage.
        targetW = contentW()
        // Compact alternation always restarts from the first line.
        errLine = 0; errLineT = vt
        pushText(textSpec(st))
        val col = colorOf(st)
        for (i in 0..2) accentTarget[i] = col[i].toDouble()
        if (st == Stage.ERROR && !calm) springShake.kick(10.0)
        if (st == Stage.CONNECTED) {
            // флаг приземляется сразу, если перелистывание уже закончилось
            if (flag != server && flagIndex >= flSeq.size - 1) {
                flSeq = listOf(server); flagIndex = 0; flag = server
            }
            // A bounce in height and slot scale only when CONNECTED arrives while already open.
            if (phase == Phase.OPEN && !calm) { springHeight.kick(40.0); springPop.kick(9.0) }
        }
    }

    /** Стадия, сервер и текст, заданные приложением; null — остров должен закрыться. */
    var appStage: Stage? = null
    var appServer: String = "auto"
    /** Текст статуса: обычная форма может быть двухстрочной, компактная показывает строки по очереди. */
    var appText: TextSpec = TextSpec("")

    /**
     * Runs every update, so a request blocked by the dwell is retried until it passes. A reset
     * means a new stage, or a new server during SWITCHING/CONNECTED. A request while closing
     * cancels the close at once, ignoring the dwell.
     */
    private fun chooseStage() {
        val st = appStage
        if (st != null) {
            val reset = st != stage || ((st == Stage.SWITCHING || st == Stage.CONNECTED) && server != appServer)
            if (closing) { closing = false; if (reset) enterStage(st) }
            else if (reset && dwellOk()) enterStage(st)
        } else if (stage != null && !closing && dwellOk()) {
            closing = true
        }
    }

    /**
     * With no stage the dwell always passes; e.g. CONNECTED entered at vt = 2.0 can be replaced
     * from 2.75.
     */
    private fun dwellOk(): Boolean = stage?.let { vt - stageT >= dwell(it) } ?: true

    private fun runPhase() {
        val src = source(); val g = geo(); val shouldDeploy = stage != null && !closing
        when (phase) {
            // Every drop starts fresh at the source: a 6-px blob centred on src.y, full neck,
            // invisible. The flap alpha is preset for SWITCHING, and the accent is snapped so the
            // colour does not fade in.
            Phase.HIDDEN -> if (shouldDeploy) {
                springWidth.set(6.0); springHeight.set(6.0); springCenterX.set(src.x)
                springY.set(src.y - 3); springNeck.set(1.0); springVisible.set(0.0)
                springCollapse.set(0.0); springMini.set(0.0); springAccent.set(0.0)
                springRadar.set(0.0); springSpark.set(0.0); springPing.set(0.0); springEyes.set(0.0)
                springFlapA.set(if (stage == Stage.SWITCHING) 1.0 else 0.0)
                for (i in 0..2) accentCurrent[i] = accentTarget[i]
                asmTime = 0.0; checkAlpha = 0.0; errAlpha = 0.0
                goPhase(Phase.DROP)
            }
            // Opens only after at least 0.22 s with Y, width and centre settled; a drop cut short
            // goes straight to ATTACH.
            Phase.DROP -> if (!shouldDeploy) goPhase(Phase.ATTACH)
            else if (vt - phaseT > 0.22 && abs(springY.x - springY.t) < 2.5
                && abs(springWidth.x - g.drop) < 3.0 && abs(springCenterX.x - width / 2) < 1.5)
                goPhase(Phase.OPEN)
            Phase.OPEN -> if (!shouldDeploy) goPhase(Phase.SHRINK)
            Phase.SHRINK -> {
                // CONNECTED waits 0.45 s so the mini pill stays visible before it attaches.
                val collapseWait = if (stage == Stage.CONNECTED) 0.45 else 0.1
                if (shouldDeploy) goPhase(Phase.OPEN)
                else if (springCollapse.x < 0.06 && abs(springWidth.x - springWidth.t) < 3.0
                    && vt - phaseT > collapseWait) goPhase(Phase.ATTACH)
            }
            // Sinks once the centre and the vertical middle reach the source point.
            Phase.ATTACH -> if (shouldDeploy) goPhase(Phase.OPEN)
            else if (abs(springCenterX.x - src.x) < 2.0
                && abs(springY.x + springHeight.x / 2 - src.y) < 3.0) goPhase(Phase.SINK)
            // A request during SINK re-drops from the current spring state without the HIDDEN
            // reset; finishing clears stage, closing, the wait timer and all text.
            Phase.SINK -> if (shouldDeploy) goPhase(Phase.DROP)
            else if (springVisible.x < 0.03) { goPhase(Phase.HIDDEN); stage = null; closing = false; waitT0 = null; texts.clear() }
        }
    }

    /** Цели пружин для текущей фазы; возвращает долю «долгого ожидания» 0..1. */
    private fun setTargets(): Double {
        val w = width; val src = source(); val g = geo()
        val top = islTop(); val curH = curHeight
        val c = stage == Stage.CONNECTED
        when (phase) {
            Phase.HIDDEN -> {}
            Phase.DROP -> {
                springWidth.to(g.drop); springHeight.to(g.drop)
                // For the first 0.16 s the blob falls straight down from the camera, then slides
                // to the screen centre.
                springCenterX.to(if (vt - phaseT > 0.16) w / 2 else src.x)
                // Centres the blob in the final island's band, e.g. top 30, height 40, drop 26
                // gives 37.
                springY.to(top + (curH - g.drop) / 2.0)
                springNeck.to(1.0); springVisible.to(1.0); springCollapse.to(0.0); springMini.to(0.0)
            }
            Phase.OPEN -> {
                springWidth.to(targetW); springHeight.to(curH); springCenterX.to(w / 2.0)
                springY.to(top); springNeck.to(0.0); springVisible.to(1.0); springCollapse.to(1.0); springMini.to(0.0)
            }
            Phase.SHRINK -> {
                // Two steps: while collapse is above 0.35 the full size holds as the content
                // fades, then it shrinks to the drop blob, or to the mini pill for CONNECTED.
                val tw = if (c) g.miniW else g.drop; val th = if (c) g.miniH else g.drop
                val wide = springCollapse.x > 0.35
                springWidth.to(if (wide) targetW else tw); springHeight.to(if (wide) curH else th)
                springY.to(top + (curH - th) / 2.0); springCenterX.to(w / 2.0)
                springCollapse.to(0.0); springMini.to(if (c && !wide) 1.0 else 0.0); springNeck.to(0.0)
            }
            Phase.ATTACH -> {
                // Until within 4 px of the source X the blob stays at island level; then it rises
                // to just above the source, with a weaker neck for a left camera while travelling.
                val atSrc = abs(springCenterX.x - src.x) < 4.0
                springWidth.to(12.0); springHeight.to(12.0); springCenterX.to(src.x)
                springY.to(if (atSrc) src.y - 6 else top + (curH - 12) / 2.0)
                springNeck.to(if (!atSrc && cam == Cam.LEFT) 0.6 else 1.0)
                springCollapse.to(0.0); springMini.to(0.0)
            }
            Phase.SINK -> {
                springWidth.to(5.0); springHeight.to(5.0); springCenterX.to(src.x); springY.to(src.y - 2.5)
                springVisible.to(0.0); springNeck.to(1.0); springMini.to(0.0)
            }
        }
        val op = phase == Phase.OPEN; val aE = asmTime > ASM_END
        // Long-wait factor, e.g. waiting since vt = 10 gives (19−10−6)/6 = 0.5 at vt = 19.
        val wA = waitT0?.let { clamp01((vt - it - SLOW_AFTER) / 6.0) } ?: 0.0
        springSpark.to(if (!calm && op && stage == Stage.CONNECTING && aE) 1.0 else 0.0)
        springRadar.to(if (!calm && op && (c || stage == Stage.CHECKING || stage == Stage.SWITCHING)) 1.0 else 0.0)
        springRadarL.to(if (c) 1.0 else 0.16)
        // Radar speed in turns per second; in CHECKING/SWITCHING it slows from 0.55 to 0.33 as wA
        // grows.
        springRadarV.to(if (c) 0.20 else if (stage == Stage.CHECKING || stage == Stage.SWITCHING) 0.55 - wA * 0.22 else 0.30)
        springPing.to(if (op && (stage == Stage.CHECKING || stage == Stage.SWITCHING)) 1.0 else 0.0)
        springEyes.to(if (op && isWaiting(stage) && aE) 1.0 else 0.0)
        springErr.to(if (stage == Stage.ERROR) 1.0 else 0.0)
        springFlapA.to(if (stage == Stage.SWITCHING) 1.0 else 0.0)
        // Accent brightening starts 0.22 s after CONNECTED while open.
        springAccent.to(if (c && op && vt - stageT > 0.22) 1.0 else 0.0)
        springRim.to(if (c) 1.0 else 0.0)
        springSbHide.to(if (compact && phase != Phase.HIDDEN && phase != Phase.SINK) 1.0 else 0.0)
        return wA
    }

    // ═══════════ флаг: перелистывание ═══════════
    private fun flapLanding(): String = flSeq.getOrNull(min(flSeq.size - 1, flagIndex + 1)) ?: flag
    private fun flapGo(from: String, to: String) {
        // Equal flags or calm mode set the flag at once with no animation.
        if (from == to || calm) { flSeq = listOf(to); flagIndex = 0; flagTime = 0.0; flag = to; return }
        // At most two of six candidates are removed, so mids always has at least four entries and
        // indices 0, 2, 3 exist; e.g. "fr"→"de" gives fr, nl, us, kz, de.
        val mids = listOf("de", "nl", "fi", "us", "kz", "auto").filter { it != from && it != to }
        // The negative time is a 0.16 s pause before the first fold, since render counts a flip
        // only from flagTime ≥ 0.
        flSeq = listOf(from, mids[0], mids[2], mids[3], to); flagIndex = 0; flagTime = -0.16
    }
    /**
     * The final step into the target takes 0.34 s, the others 0.13 s; a five-entry flip lasts 0.16
     * + 3×0.13 + 0.34 = 0.89 s.
     */
    private fun flapDur(i: Int) = if (i == flSeq.size - 2) 0.34 else 0.13
    private fun flapUpdate(dt: Double) {
        if (flagIndex >= flSeq.size - 1) return
        flagTime += dt; val d = flapDur(flagIndex)
        // Overshoot past the step length is discarded, so each step starts at exactly 0.
        if (flagTime >= d) { flagTime = 0.0; flagIndex += 1; flag = flSeq[flagIndex] }
    }

    // ═══════════ текст: уходящие и входящие строки ═══════════
    private val texts = mutableListOf<TextLine>()
    /**
     * t is the line's age; o0 is the opacity when it started leaving; k0 and o are the last scale
     * and opacity written by textRender.
     */
    class TextLine(val spec: TextSpec, var t: Double) {
        val key: String get() = spec.key
        var out = false; var o0 = 0.0
        var k0: Double? = null; var o: Double? = null
    }
    private fun pushText(spec: TextSpec) {
        val key = spec.key
        val cur = texts.firstOrNull { !it.out }
        // The same text does not restart its fade.
        if (cur != null && cur.key == key) return
        if (cur != null) { cur.o0 = cur.o ?: 0.0; cur.out = true; cur.t = 0.0 }
        // если уходящая строка ещё не проявилась полностью — она убирается сразу, а новая ждёт
        val delay = if (cur != null && cur.o0 < 0.95) (1 - cbrt(1 - cur.o0)) * 0.38 + 0.05 else 0.0
        if (delay > 0 && cur != null) texts.remove(cur)
        texts += TextLine(spec, delay)
    }
    private fun textUpdate(dt: Double) {
        // Iterates backwards so removeAt keeps the remaining indices valid; leaving lines go after
        // 0.2 s, past their 0.18 s fade.
        for (i in texts.indices.reversed()) { val line = texts[i]; line.t += dt; if (line.out && line.t > 0.2) texts.removeAt(i) }
        // в компактном режиме две строки показываются по очереди
        val st = stage
        // Only compact and OPEN alternate, flipping errLine every 1.8 s and pushing the other line
        // as new text.
        if (st != null && isTwoLine(st) && compact && phase == Phase.OPEN && vt - errLineT > ERR_LINE_S) {
            errLine = errLine xor 1; errLineT = vt; pushText(textSpec(st))
        }
    }
    /** Текст для стадии: в компактном режиме — одна из двух строк. */
    private fun textSpec(st: Stage): TextSpec {
        // Single-line stages use only a; normal two-line stages keep both lines with a kind tag.
        if (!isTwoLine(st)) return TextSpec(appText.a)
        val a = appText.a; val b = appText.b.orEmpty()
        if (compact) return TextSpec(if (errLine == 0) a else b)
        return if (st == Stage.ERROR) TextSpec(a, b, "err") else TextSpec(a, b, "sw")
    }
    /**
     * Leaving lines fade from o0 over 0.18 s and shrink 4% from their last scale; incoming lines
     * wait 0.06 s, then fade in over 0.32 s while scaling from 0.94 to 1. Without a render since
     * the push, o stays null and a leaving line starts from 0.
     */
    private fun textRender(): List<TextOut> = texts.map { tx ->
        val opacity: Double; val scale: Double
        if (tx.out) {
            val p = easeOut(clamp01(tx.t / 0.18))
            opacity = tx.o0 * (1 - p); scale = (tx.k0 ?: 1.0) - 0.04 * p
        } else {
            val p = easeOut(clamp01((tx.t - 0.06) / 0.32))
            opacity = p; scale = 0.94 + 0.06 * p; tx.k0 = scale
        }
        tx.o = opacity
        TextOut(tx.spec, opacity, if (calm) 1.0 else scale)
    }

    // ═══════════ щит / взгляд ═══════════
    private fun shieldUpdate(dt: Double) {
        val st = stage
        // Exponential approach at rate 14/s, e.g. dt = 1/60 closes about 23% of the gap per frame.
        checkAlpha += ((if (st == Stage.CONNECTED) 1.0 else 0.0) - checkAlpha) * min(1.0, 14 * dt)
        errAlpha += ((if (st == Stage.ERROR) 1.0 else 0.0) - errAlpha) * min(1.0, 14 * dt)
        // взгляд следует за направлением от хука или за последней позицией кометы
        val look = lookHook?.invoke() ?: lastComet
        var tx = 0.0; var ty = 0.0
        look?.let { p ->
            val idle = hypot(p.first, p.second).let { if (it == 0.0) 1.0 else it }
            tx = p.first / idle * 1.1; ty = p.second / idle * 0.8
        }
        lookX += (tx - lookX) * min(1.0, 7 * dt)
        lookY += (ty - lookY) * min(1.0, 7 * dt)
    }

    /** Шаг симуляции на dt секунд. */
    fun update(dt: Double) {
        vt += dt
        chooseStage()
        runPhase()
        val wA = setTargets()
        // подшаги, чтобы жёсткие пружины оставались устойчивыми
        val steps = max(1, ceil(240 * dt).toInt())
        for (n in 0 until steps) {
            for (spring in springs) spring.step(dt / steps, calm)
        }
        for (i in 0 until 3) {
            accentCurrent[i] += (accentTarget[i] - accentCurrent[i]) * min(1.0, (if (calm) 14.0 else 8.0) * dt)
        }
        // Phases count turns (render takes frac); sweep slows by up to 30% and ping from 0.9 to
        // 0.55 turns/s as wA grows.
        radarPhase += springRadarV.x * dt
        sweepPhase += 0.85 * dt * (1 - 0.3 * wA)
        pingPhase += dt * (0.9 - wA * 0.35)
        // Assembly time runs only while open or shrinking and is reset on the next drop from
        // HIDDEN.
        if (phase == Phase.OPEN || phase == Phase.SHRINK) asmTime += dt
        flapUpdate(dt)
        textUpdate(dt)
        // Reads lastComet from the previous render, so the gaze lags one frame.
        shieldUpdate(dt)
    }

    /** Точка на контуре скруглённого прямоугольника по доле периметра f (от верхнего правого угла по часовой). */
    private fun rimPoint(f: Double, x: Double, y: Double, w: Double, h: Double, r: Double): Pair<Double, Double> {
        // The perimeter is 2·sideW + 2·sideH + 4 quarter arcs; starting where the top-right arc
        // meets the top edge, each branch subtracts the sections already passed, and the last one
        // walks the top edge back rightward.
        val fi = frac(f)
        val sideW = max(0.0, w - 2 * r); val sideH = max(0.0, h - 2 * r)
        val arc = r * (PI / 2)
        var d = fi * (2 * sideW + 2 * sideH + 4 * arc)
        if (d < arc) { val ang = d / r - PI / 2; return x + w - r + cos(ang) * r to y + r + sin(ang) * r }
        d -= arc; if (d < sideH) return x + w to y + r + d
        d -= sideH; if (d < arc) { val ang = d / r; return x + w - r + cos(ang) * r to y + h - r + sin(ang) * r }
        d -= arc; if (d < sideW) return x + w - r - d to y + h
        d -= sideW; if (d < arc) { val ang = d / r + PI / 2; return x + r + cos(ang) * r to y + h - r + sin(ang) * r }
        d -= arc; if (d < sideH) return x to y + h - r - d
        d -= sideH; if (d < arc) { val ang = d / r + PI; return x + r + cos(ang) * r to y + r + sin(ang) * r }
        return x + r + (d - arc) to y
    }

    /** Сборка кадра (после update). */
    fun render(): Frame {
        val g = geo(); val src = source()
        // Rounded and clamped so the integer colour is always 0..255.
        val col = accentCurrent.map { Math.round(it).toInt().coerceIn(0, 255) }
        // A floor of 4 keeps the body drawable when springs undershoot.
        val w = max(4.0, springWidth.x); val h = max(4.0, springHeight.x)
        val cx = springCenterX.x + springDeltaX.x; val y = springY.x; val left = cx - w / 2
        val vis = clamp01(springVisible.x); val shown = phase != Phase.HIDDEN
        // The body is fully opaque from vis 0.625 upward.
        val bodyA = if (shown) min(1.0, vis * 1.6) else 0.0
        val r = Squircle.islR(h)
        val (neck, neckK) = if (shown && !underBar) neckPath(src, left, y, w, h, springNeck.x) else (emptyList<Pair<Double, Double>>() to 0.0)
        // Radar fades in with height, from 0 at 18 px to 1 at 26 px.
        val radarFade = clamp01((h - 18) / 8) * bodyA
        val radarA = clamp01(springRadar.x) * radarFade
        val radarL = clamp01(springRadarL.x)
        // Icon centre when the content row of width targetW is centred in the current width, e.g.
        // left 68.5, w = targetW = 256 gives 88.5.
        val icoCx = left + (w - targetW) / 2 + g.padL + g.ico / 2
        val midY = y + h / 2
        // голова кометы: точка радара на контуре или искра по кругу у иконки
        lastComet = if (radarA > 0.3 && radarL < 0.6) {
            val p = rimPoint(radarPhase + radarL, left, y, w, h, r)
            (p.first - icoCx) to (p.second - midY)
        } else if (springSpark.x > 0.3) {
            val ang = frac(sweepPhase + 0.12) * (2 * PI) - PI / 2
            cos(ang) * 9.0 to 9.0 * sin(ang)
        } else null
        // Content waits for width growth, e.g. drop 26, targetW 256: w = 141 gives 0.3 and full
        // visibility at about 230; in SHRINK/ATTACH only the collapse spring fades it.
        val wDelta = if (phase != Phase.SHRINK && phase != Phase.ATTACH)
            clamp01((w - g.drop) / max(1.0, targetW - g.drop) * 1.8 - 0.6) else 1.0
        val cop = clamp01(springCollapse.x) * wDelta * bodyA
        val mini = clamp01(springMini.x) * bodyA
        val acc = clamp01(springAccent.x); val err = clamp01(springErr.x)
        val slotBright = acc * 0.1 + 0.9
        // The status slot brightens from 0.9 to 1 with the accent and is hidden as the error
        // grows.
        val slotA = (1 - err) * slotBright
        val slotScale = if (calm) 1.0 else (1 + springPop.x * 0.012) * (1 - err * 0.25)
        val texts = textRender(); val textSum = texts.sumOf { it.opacity }
        val st = stage; val ms = vt - stageT
        // Each segment starts 0.07 s after the previous, eases in with overshoot over 0.34 s, and
        // glows up to 0.55 above its 0.22 base within 0.1 s of its peak; calm mode drops motion
        // and glow.
        val segs = List(NSEG) { m ->
            val start = m * 0.07 + 0.04
            val raw = clamp01((asmTime - start) / 0.34)
            val p = if (calm) clamp01(asmTime / 0.25) else easeBack(raw)
            val peak = start + 0.21080000000000002
            val glow = (if (calm) 0.0 else max(0.0, 1 - abs(asmTime - peak) / 0.1) * 0.55) + 0.22
            Segment(if (calm) 0.0 else 9 * (1 - p), if (calm) 0.0 else (if (m % 2 == 1) 1 else -1) * ((1 - p) * 40),
                clamp01(p * 1.4), glow)
        }
        var glow = if (st == Stage.CONNECTING) (sin(sweepPhase * PI * 2) * 0.5 + 0.5) * 0.07 + 0.08 else 0.1
        if (st == Stage.CHECKING || st == Stage.SWITCHING) glow = sin(vt * 5) * 0.08 + 0.12
        // Connected glow flashes at 0.73 and decays, e.g. 0.25 s after entry 0.55/e + 0.18 ≈ 0.38.
        if (st == Stage.CONNECTED) glow = exp(-ms / 0.25) * 0.55 + 0.18
        if (st == Stage.ERROR) glow = 0.16
        // The fill fades in over the first 0.4 s of assembly.
        val fillA = clamp01(asmTime / 0.4) * glow
        // The check mark draws between 0.12 s and 0.44 s after CONNECTED; other stages get a
        // finished value.
        val chkP = if (st == Stage.CONNECTED) clamp01((ms - 0.12) / 0.32) else 1.0
        val sparkA = clamp01(springSpark.x)
        // Eyes are hidden by both the check and the error glyph.
        val eyesA = (1 - errAlpha) * (clamp01(springEyes.x) * (1 - checkAlpha))
        // моргание: раз в 3.4 с после 1.4 с ожидания
        val blinkT = waitT0?.let { frac((vt - it - 1.4) / 3.4) * 3.4 } ?: 1.0
        // The lid closes to 0.12 over 0.07 s and reopens by 0.16 s.
        val eyeBlink = if (calm) 1.0
            else if (blinkT < 0.07) 1 - blinkT / 0.07 * 0.88
            else if (blinkT < 0.16) (blinkT - 0.07) / 0.09 * 0.88 + 0.12
            else 1.0
        // Wave progress over the first 0.9 s of an open CONNECTED, else −1.
        val waveP = if (st == Stage.CONNECTED && !calm && ms < 0.9 && phase == Phase.OPEN) ms / 0.9 else -1.0
        val pingA = clamp01(springPing.x) * bodyA
        // False during the initial negative pause, so the flag shows static until the first fold.
        val flipping = flagIndex < flSeq.size - 1 && flagTime >= 0
        val flapTop = flSeq[min(flagIndex, flSeq.size - 1)]
        val flapBottom = if (flipping) flSeq[flagIndex + 1] else flapTop
        var flapTopAngle = 0.0; var flapBottomAngle = 0.0
        if (flipping) {
            val p = clamp01(flagTime / flapDur(flagIndex))
            val landing = flagIndex == flSeq.size - 2
            // The top half folds away in the first half of the step, the bottom unfolds in the
            // second; the landing step overshoots with easeBack.
            flapTopAngle = -90 * clamp01(p * 2)
            val q = clamp01((p - 0.5) * 2)
            flapBottomAngle = 90 * (1 - (if (landing) easeBack(q) else q))
        }
        val slot = textSlot(st)
        // icoX and slotX place icon and slot as if the island already had its full targetW around
        // cx.
        return Frame(shown, left, y, w, h, cx, vis, bodyA, r, neck, neckK, radarA, radarL,
            frac(radarPhase), 0.14 * radarA, cop, targetW, mini, slotA, slotScale, 0.2 * acc + 0.8, slotBright,
            texts, textSum, segs, 1 + springShake.x * 0.014, fillA, chkP, checkAlpha, errAlpha, sparkA,
            frac(sweepPhase), frac(sweepPhase - 0.02), eyesA, eyeBlink,
            if (calm) 0.0 else lookX, if (calm) 0.0 else lookY, waveP, pingA, pingPhase,
            flapTop, flapBottom, flapTopAngle, flapBottomAngle, flipping, flapTop, flapBottom,
            col[0], col[1], col[2], st, phase,
            cx - targetW / 2 + g.padL + g.ico / 2, cx + targetW / 2 - g.padR - g.slot / 2,
            compact, g.fs, g.fs2, slot.first, slot.second)
    }

    /**
     * The default argument calls render, which also updates lastComet and the text line state.
     */
    fun probe(f: Frame = render()): Probe = Probe(f.phase, f.stage, f.x, f.y, f.w, f.h, f.cx,
        f.y + f.h / 2, f.vis, f.cop, f.targetW, sinceOpen, f.slotX, f.icoX, flag)

    /** Смена сервера: флаг ставится сразу, если остров скрыт или перелистывание не идёт. */
    fun setServer(id: String) {
        appServer = id
        // && binds tighter than ||: the flag is set at once when hidden, or when no flip runs
        // outside SWITCHING and CONNECTED; otherwise enterStage flips or lands it later.
        if (phase == Phase.HIDDEN || stage != Stage.SWITCHING && flagIndex >= flSeq.size - 1 && stage != Stage.CONNECTED) {
            flag = id
            flSeq = listOf(id)
            flagIndex = 0
            flagTime = 0.0
        }
    }

    /** Левая граница и ширина текстовой зоны (у ошибки справа нет слота). */
    fun textSlot(st: Stage?): Pair<Double, Double> {
        // E.g. NORMAL with rec 256: textLeft = 42, width 256−42−39 = 175, or 202 for ERROR, whose
        // right reserve is only 12.
        val g = geo(); val rec = min(widthRec, width - 2 * MARGIN)
        val rightRes = if (st == Stage.ERROR) g.padL + 6 else g.gap + g.slot + g.padR
        val textLeft = g.padL + g.ico + g.gap
        return textLeft to (rec - textLeft - rightRes)
    }

    private fun contentW(): Double = min(widthRec, width - 2 * MARGIN)

    /** Контур «шейки» между камерой и островом по квадратичной кривой; второе значение — её сила 0..1. */
    private fun neckPath(src: Source, x: Double, y: Double, w: Double, h: Double, kSpring: Double): Pair<List<Pair<Double, Double>>, Double> {
        // lx keeps the attach point within the island's straight top, clear of the rounded
        // corners.
        val k8 = min(h, w) / 2
        val lx = max(x + k8, min(src.x, x + w - k8))
        val ty = y + min(h / 2, 5.0)
        val dE = hypot(lx - src.x, ty - src.y)
        // Strength is full within 60 px, zero beyond 110, and scaled by the neck spring, e.g. 85
        // px gives 0.5·kSpring.
        val dS = clamp01(1 - (dE - 60) / 50) * kSpring
        // No neck when it is too weak or the island's top is above the source.
        if (dS < 0.03 || ty < src.y - 1) return emptyList<Pair<Double, Double>>() to dS
        val maxHW = src.hw * min(1.0, dS * 1.6)
        val dW = (min(0.42 * h, 12.0) + 1) * min(1.0, 1.3 * dS)
        // A quadratic curve from the source down, its control point straight below the source at
        // 75% of the drop, ending at the island.
        val cx1 = src.x; val cy1 = src.y; val cx2 = src.x; val cy2 = lerp(src.y, ty, 0.75)
        val lPts = mutableListOf<Pair<Double, Double>>(); val rPts = mutableListOf<Pair<Double, Double>>()
        for (i in 0..20) {
            val t = i / 20.0; val u = 1 - t
            val px = u * u * cx1 + 2 * u * t * cx2 + t * t * lx; val py = u * u * cy1 + 2 * u * t * cy2 + t * t * ty
            val dx = 2 * u * (cx2 - cx1) + 2 * t * (lx - cx2); val dy = 2 * u * (cy2 - cy1) + 2 * t * (ty - cy2)
            val norm = hypot(dx, dy).let { if (it == 0.0) 1.0 else it }
            // Width blends from the camera base to the island joint and pinches mid-curve while
            // strength is below 1; never under 0.2.
            val hw = max(0.2, (1 - (1 - dS * dS) * sin(t * PI) * 0.96) * lerp(maxHW, dW, t * t))
            lPts += (px - dy / norm * hw to py + dx / norm * hw); rPts += (px + dy / norm * hw to py - dx / norm * hw)
        }
        // Left side forward plus right side reversed gives one closed outline of 42 points.
        return (lPts + rPts.reversed()) to dS
    }
}
