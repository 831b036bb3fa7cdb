/*
 * Draws a plug-and-socket illustration on a Compose DrawScope: a house with a floor adapter, a
 * cord that runs along the floor to a plug, the plug body with its pins, and a wall socket plate
 * chosen by a type key. Most sizes are given in millimetres and converted by mm() at PLUG_MM, 0.26
 * units per mm. The cord works in its own units scaled by px. Paths come from a shared PlugArt.
 * drawCord rebuilds art.cord on every call. When the pin set changes, drawPlugHouse cross-fades
 * the two sets through drawIntoLayer, which wraps drawing in an alpha save-layer on the native
 * canvas.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas

/** Масштаб: мм → единицы рисования. */
const val PLUG_MM = 0.26

/**
 * Maps a socket type key to plate width, height and corner radius in mm, plus fill and edge
 * colours. drawSocket reads it with getValue, so a key missing from the map throws
 * NoSuchElementException. "C" has radius 36 on a 72×72 plate, so it is drawn as a circle.
 */
private val PLATES = mapOf(
    "U" to Plate(80.0, 80.0, 14.0, Svg.rgb("#1E2A25"), Svg.rgb("#00FFA3")),
    "F" to Plate(80.0, 80.0, 12.0, Svg.rgb("#E8EDE9"), Svg.rgb("#9aa59f")),
    "E" to Plate(80.0, 80.0, 12.0, Svg.rgb("#EDEFEA"), Svg.rgb("#9aa59f")),
    "C" to Plate(72.0, 72.0, 36.0, Svg.rgb("#ECE6DA"), Svg.rgb("#a29a88")),
    "B" to Plate(70.0, 80.0,  8.0, Svg.rgb("#EFEBE1"), Svg.rgb("#a39d8d")),
    "L" to Plate(66.0, 80.0,  8.0, Svg.rgb("#ECEDE8"), Svg.rgb("#9fa69f")),
)

/** Дом (user-space): свет в окне — homeWin, адаптер на полу и его вилка — plugWin. */
internal fun DrawScope.drawHome(art: PlugArt, acc: Color, homeWin: Float, plugWin: Float) {
    // каркас
    fill(art.homeHouse, Svg.rgb("#0b1a14"))
    stroke(art.homeHouse, acc, 1f, join = StrokeJoin.Round)
    stroke(art.homeRoof, Svg.rgb("#3a5146"), 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // свет в окне
    roundRect(-70.6f, 32.6f, 5.2f, 4.2f, 0.8f, Svg.rgb("#FFB25B"), homeWin)
    // адаптер на полу + своя вилочка
    translate(-68f, 44f) {
        // The adapter is drawn around the translated origin (-68, 44), so its 10×10 body spans
        // -5..5 on both axes.
        roundRect(-5f, -5f, 10f, 10f, 2f, Svg.rgb("#E8EDE9"))
        roundRectStroke(-5f, -5f, 10f, 10f, 2f, Svg.rgb("#9aa59f"), 0.35f)
        circle(0f, 0f, 3.9f, Svg.rgb("#BFC8C2"))
        circle(0f, 0f, 3.1f, Svg.rgb("#16352a"))
        circleStroke(0f, 0f, 3.1f, acc, 0.55f)
        // plugWin is used here only as the alpha of the adapter's own plug outline.
        stroke(art.homePlugWin, Svg.rgb("#FFC27A"), 0.45f, plugWin, join = StrokeJoin.Round)
    }
}

/** Шнур от дома к вилке. */
internal fun DrawScope.drawCord(art: PlugArt, c: CordOut, u: Float, acc: Color, lit: Float, t: Double, pulseU: Double, calm: Boolean, px: Float) {
    // шнур: от дома вниз, по полу, к вилке
    val cord = art.cord
    // The Path object is kept in PlugArt and reused, so it must be cleared first; otherwise the
    // segments from every frame would pile up.
    cord.reset()
    // Starts 1.2u below the house anchor (hx, hy), then curves down to floor level gy and arrives
    // horizontally at x1.
    cord.moveTo((c.hx * px).toFloat(), ((c.hy + u * 1.2) * px).toFloat())
    cord.cubicTo(
        (c.hx * px).toFloat(), ((c.gy - 2 * u) * px).toFloat(),
        ((c.x1 - 2 * u) * px).toFloat(), (c.gy * px).toFloat(),
        (c.x1 * px).toFloat(), (c.gy * px).toFloat(),
    )
    // maxOf keeps the floor segment from running backwards when xg lies left of x1. The last curve
    // leaves along the floor and bends up to the plug end (ex, ey). With gy = 100 and ey = 60, its
    // second control point sits at y = 60 + 40·0.55 = 82.
    cord.lineTo((maxOf(c.x1, c.xg) * px).toFloat(), (c.gy * px).toFloat())
    cord.cubicTo(
        ((c.xg + (c.ex - c.xg) * 0.7) * px).toFloat(), (c.gy * px).toFloat(),
        (c.ex * px).toFloat(), ((c.ey + (c.gy - c.ey) * 0.55) * px).toFloat(),
        (c.ex * px).toFloat(), (c.ey * px).toFloat(),
    )
    // w is the cord width in pixels. Three strokes are layered: a 3w dark outline, a 1.9w body,
    // and a 0.5w highlight shifted up by 0.45w.
    val w = u * px
    stroke(cord, Svg.rgb("#06100b"), w * 3f, cap = StrokeCap.Round) // тёмный контур
    stroke(cord, Svg.rgb("#5f7d70"), w * 1.9f, cap = StrokeCap.Round) // цельное тело
    translate(0f, -w * 0.45f) {
        stroke(cord, Svg.rgb("#c9ddd3"), w * 0.5f, 0.35f, StrokeCap.Round) // глянцевый блик
    }
    // подсветка штрихами вдоль шнура (при calm — без движения) и бегущий импульс в позиции pulseU
    if (lit > 0.01f || pulseU >= 0) {
        // The length is measured once so that the dash sizes and offsets below can be given as
        // fractions of the whole cord.
        val pm = PathMeasure(); pm.setPath(cord, false); val len = pm.length
        if (lit > 0.01f) {
            // Each dash covers 0.012 of the length and each gap 0.028, which add up to 0.04. The
            // offset also wraps at 0.04, so the moving pattern repeats without a jump. When calm
            // is true the offset stays at 0 and the dashes do not move.
            val flow = (if (calm) 0.0 else t * 0.05) % 0.04
            stroke(cord, acc, w * 0.9f, lit * 0.85f, StrokeCap.Round,
                dash = Svg.dash(len * 0.012f, len * 0.028f, flow.toFloat() * len))
        }
        // A negative pulseU turns the pulse off. The 1.2·len gap is longer than the cord, so at
        // most one 0.1·len dash is visible. For example, pulseU 0.5 gives an offset of 0.4·len.
        if (pulseU >= 0) {
            stroke(cord, Svg.rgb("#FFE3A8"), w * 1.6f, cap = StrokeCap.Round,
                dash = Svg.dash(len * 0.1f, len * 1.2f, (pulseU.toFloat() - 0.1f) * len))
        }
    }
}

/** Штыри вилки в текущем наборе/стороне (рисуются в масштабе k, центр = начало). */
private fun DrawScope.drawPins(art: PlugArt, type: String, k: Double) {
    // Clamps the scale to at least 0.001, so a zero or negative k never collapses or flips the
    // pins.
    val kf = maxOf(0.001, k).toFloat()
    when (type) {
        "F" -> { pin(kf, -9.5, 0.0, 2.4); pin(kf, 9.5, 0.0, 2.4)
                 // боковины заземления, прозрачность по k
                 rectFill(mm(-3.0), mm(-18.6), mm(6.0), mm(3.6), Svg.rgb("#0a1510"), k.toFloat().coerceIn(0f, 1f))
                 // These earth strips are never scaled by k. Only their alpha follows it, clamped
                 // to 0..1.
                 rectFill(mm(-2.4), mm(-17.6), mm(4.8), mm(1.6), PlugArt.PIN, k.toFloat().coerceIn(0f, 1f))
                 rectFill(mm(-3.0), mm(15.0), mm(6.0), mm(3.6), Svg.rgb("#0a1510"), k.toFloat().coerceIn(0f, 1f))
                 rectFill(mm(-2.4), mm(16.0), mm(4.8), mm(1.6), PlugArt.PIN, k.toFloat().coerceIn(0f, 1f)) }
        "E" -> { pin(kf, -9.5, 0.0, 2.4); pin(kf, 9.5, 0.0, 2.4); circle(0f, mm(-9.5), mm(2.0), Svg.rgb("#0a1510"), k.toFloat().coerceIn(0f, 1f)) }
        "L" -> { pin(kf, -11.0, 0.0, 2.0); pin(kf, 0.0, 0.0, 2.0); pin(kf, 11.0, 0.0, 2.0) } // три в линию
        "B" -> {
            // The earth cheeks of "B" scale about a point 4 mm above the plug centre, not about
            // the centre itself.
            withTransform({ translate(0f, mm(-4.0)); scale(kf, kf, Offset.Zero) }) {
                // щёки заземления
                rectFill(mm(5.6), mm(-3.95), mm(1.5), mm(7.9), PlugArt.PIN); drawRect(PlugArt.RIM, Offset(mm(5.6), mm(-3.95)), Size(mm(1.5), mm(7.9)), style = Stroke(mm(0.4)))
                rectFill(mm(-7.1), mm(-3.15), mm(1.5), mm(6.3), PlugArt.PIN); drawRect(PlugArt.RIM, Offset(mm(-7.1), mm(-3.15)), Size(mm(1.5), mm(6.3)), style = Stroke(mm(0.4)))
            }
            pin(kf, 0.0, 8.2, 2.4) // контакт заземления снизу
        }
        else -> { pin(kf, -9.5, 0.0, 2.0); pin(kf, 9.5, 0.0, 2.0) }
    }
}

/**
 * Moves to the pin position in mm and then scales by k about that point, so the pin shrinks in
 * place. The white highlight sits 0.3·r up and to the left, with radius 0.35·r.
 */
private fun DrawScope.pin(k: Float, x: Double, y: Double, rMm: Double) {
    withTransform({ translate((x * PLUG_MM).toFloat(), (y * PLUG_MM).toFloat()); scale(k, k, Offset.Zero) }) {
        circle(0f, 0f, (rMm * PLUG_MM).toFloat(), PlugArt.PIN)
        circleStroke(0f, 0f, (rMm * PLUG_MM).toFloat(), PlugArt.RIM, mm(0.5))
        circle((-rMm * 0.3 * PLUG_MM).toFloat(), (-rMm * 0.3 * PLUG_MM).toFloat(), (rMm * 0.35 * PLUG_MM).toFloat(), Color.White, 0.8f)
    }
}

/** Корпус вилки (user-space). При view > 0 рисуются контакты, при смене набора —
 *  с переходом между старым и новым набором. */
internal fun DrawScope.drawPlugHouse(art: PlugArt, acc: Color, lit: Float, view: Int,
                                     type: String, nextType: String, morph: Double) {
    fill(art.house, PlugArt.SHELL)
    stroke(art.house, acc, mm(1.6), join = StrokeJoin.Round)
    stroke(art.houseRoof, Color.White, mm(1.4), 0.14f, join = StrokeJoin.Round)
    if (view > 0) {
        translate(0f, mm(3.0)) {
            // Смена набора/типа — CROSS-DISSOLVE (fade out старого × fade in нового набора).
            if (type == nextType) drawPins(art, type, 1.0)
            else {
                // morph runs from 0 to 1. In the first half the old set fades and shrinks; in the
                // second half the new set appears and grows. At morph 0.25, oldA = 0.5 and newA =
                // 0. At morph 0.5 both are 0, so no pins are drawn.
                val oldA = maxOf(0.0, 1.0 - 2 * morph).toFloat()
                val newA = maxOf(0.0, 2 * morph - 1.0).toFloat()
                // The layer bounds cover x from -20 to 20 mm and y from -24 to 20 mm, measured in
                // the space shifted down by 3 mm. Pins drawn outside these bounds are clipped.
                if (oldA > 0.001f) drawIntoLayer(oldA, -mm(20.0), -mm(24.0), mm(20.0), mm(20.0)) { drawPins(art, type, maxOf(0.001, 1.0 - 2 * morph)) }
                if (newA > 0.001f) drawIntoLayer(newA, -mm(20.0), -mm(24.0), mm(20.0), mm(20.0)) { drawPins(art, nextType, maxOf(0.001, 2 * morph - 1.0)) }
            }
        }
    } else {
        // без контактов: светящаяся плашка, яркость по lit
        roundRect(mm(-6.0), mm(-4.0), mm(12.0), mm(10.0), mm(1.5), Svg.rgb("#0a1510"))
        // The glow alpha goes from 0.25 when lit is 0 to 1.0 when lit is 1, so the plate never
        // goes fully dark.
        roundRect(mm(-6.0), mm(-4.0), mm(12.0), mm(10.0), mm(1.5), Svg.rgb("#FFC27A"), 0.25f + 0.75f * lit)
        stroke(art.houseCross, Svg.rgb("#2a1a0a"), mm(1.2), 0.6f)
        // тёмная линия под плашкой
        line(mm(-9.0), mm(14.0), mm(9.0), mm(14.0), Color.Black, mm(1.4), 0.35f, StrokeCap.Round)
    }
}

/** Рисует `block` в offscreen-слой с общей прозрачностью alpha; при alpha ≈ 1 — напрямую. */
internal fun DrawScope.drawIntoLayer(alpha: Float, l: Float, t: Float, r: Float, b: Float, block: DrawScope.() -> Unit) {
    // Near full opacity the offscreen layer is skipped, and block draws straight onto the canvas.
    if (alpha >= 0.995f) { block(); return }
    val nativeCanvas = drawContext.canvas.nativeCanvas
    // The alpha is converted to the 0..255 range. restoreToCount pops the layer and composites it
    // with that alpha, so overlapping shapes inside block do not show through each other.
    val saved = nativeCanvas.saveLayerAlpha(l, t, r, b, (alpha * 255).toInt().coerceIn(0, 255))
    block()
    nativeCanvas.restoreToCount(saved)
}

/** Одно UNI-отверстие: круг, вертикальная щель и та же щель, повёрнутая на ang. */
private fun DrawScope.uniHole(x: Double, y: Double, ang: Float) {
    withTransform({ translate(mm(x), mm(y)) }) {
        val shutter = Svg.rgb("#020604")
        circle(0f, 0f, mm(2.6), shutter)
        roundRect(mm(-1.0), mm(-4.3), mm(2.0), mm(8.6), mm(0.6), shutter)
        // Rotates about the hole centre. With ang 0, the bottom hole's second slot lies exactly on
        // the first.
        withTransform({ rotate(ang, Offset.Zero) }) {
            roundRect(mm(-1.0), mm(-4.3), mm(2.0), mm(8.6), mm(0.6), shutter)
        }
    }
}

internal fun DrawScope.drawSocket(art: PlugArt, type: String, acc: Color, lit: Float) {
    // Only the keys in PLATES are accepted here; any other type throws before anything is drawn.
    val p = PLATES.getValue(type)
    // тень под плитой, затем сама плита с обводкой
    roundRect(mm(-p.w / 2 + 1.2), mm(-p.h / 2 + 2.0), mm(p.w), mm(p.h), mm(p.r), Color.Black, 0.35f)
    roundRect(mm(-p.w / 2), mm(-p.h / 2), mm(p.w), mm(p.h), mm(p.r), p.fill)
    roundRectStroke(mm(-p.w / 2), mm(-p.h / 2), mm(p.w), mm(p.h), mm(p.r), p.edge, mm(0.8))
    // блик по загибу
    line(mm(-p.w / 2 + p.r * 0.6), mm(-p.h / 2 + 1.6), mm(p.w / 2 - p.r * 0.6), mm(-p.h / 2 + 1.6),
        Color.White, mm(1.2), if (type == "U") 0.12f else 0.6f, StrokeCap.Round)

    // Any key without its own branch, including "U", gets the dark plate with three UNI holes.
    when (type) {
        "L" -> {
            roundRect(mm(-22.0), mm(-12.0), mm(44.0), mm(24.0), mm(6.0), Svg.rgb("#D9DDD8"))
            roundRectStroke(mm(-22.0), mm(-12.0), mm(44.0), mm(24.0), mm(6.0), Svg.rgb("#8d9892"), mm(1.0))
            for (x in listOf(-11.0, 0.0, 11.0)) circle(mm(x), 0f, mm(2.3), PlugArt.HOLE)
        }
        "F" -> {
            circle(0f, 0f, mm(19.5), Svg.rgb("#C4CCC7"))
            circleStroke(0f, 0f, mm(19.5), Svg.rgb("#8d9892"), mm(1.4))
            circle(0f, 0f, mm(17.0), Svg.rgb("#D3DAD5"))
            for (x in listOf(-9.5, 9.5)) circle(mm(x), 0f, mm(2.6), PlugArt.HOLE)
            roundRect(mm(-3.4), mm(-19.8), mm(6.8), mm(4.6), mm(0.8), Svg.rgb("#B9BEB8"))
            roundRectStroke(mm(-3.4), mm(-19.8), mm(6.8), mm(4.6), mm(0.8), Svg.rgb("#6f7671"), mm(0.6))
            roundRect(mm(-3.4), mm(15.2), mm(6.8), mm(4.6), mm(0.8), Svg.rgb("#B9BEB8"))
            roundRectStroke(mm(-3.4), mm(15.2), mm(6.8), mm(4.6), mm(0.8), Svg.rgb("#6f7671"), mm(0.6))
        }
        "E" -> {
            circle(0f, 0f, mm(19.5), Svg.rgb("#C9D0CB"))
            circleStroke(0f, 0f, mm(19.5), Svg.rgb("#8d9892"), mm(1.4))
            circle(0f, 0f, mm(17.0), Svg.rgb("#D6DCD8"))
            for (x in listOf(-9.5, 9.5)) circle(mm(x), 0f, mm(2.6), PlugArt.HOLE)
            circle(0f, mm(-9.5), mm(2.2), PlugArt.PIN)
            circleStroke(0f, mm(-9.5), mm(2.2), PlugArt.RIM, mm(0.5))
        }
        "C" -> {
            circle(0f, 0f, mm(21.0), Svg.rgb("#DCD4C4"))
            circleStroke(0f, 0f, mm(21.0), Svg.rgb("#9e9582"), mm(1.2))
            circle(0f, 0f, mm(18.5), Svg.rgb("#E6DFD1"))
            for (x in listOf(-9.5, 9.5)) circle(mm(x), 0f, mm(2.2), PlugArt.HOLE)
            circle(0f, 0f, mm(1.2), Svg.rgb("#b8ae99"))
        }
        "B" -> {
            // две щели + заземление
            fill(art.sockB, Svg.rgb("#E3DED2"))
            stroke(art.sockB, Svg.rgb("#b3ad9e"), mm(0.8))
            // The two slots differ: the left one is 7.9 mm tall and the right one 6.3 mm, matching
            // the earth cheeks drawn in drawPins for "B".
            roundRect(mm(-7.35), mm(-7.95), mm(2.0), mm(7.9), mm(0.4), PlugArt.HOLE)
            roundRect(mm(5.35), mm(-7.15), mm(2.0), mm(6.3), mm(0.4), PlugArt.HOLE)
            fill(art.sockBEarth, PlugArt.HOLE)
        }
        else -> {
            // UNI и прочие типы: тёмная плашка с обводкой acc и три UNI-отверстия
            roundRect(mm(-24.0), mm(-20.0), mm(48.0), mm(40.0), mm(9.0), Svg.rgb("#0E1814"))
            roundRectStroke(mm(-24.0), mm(-20.0), mm(48.0), mm(40.0), mm(9.0), acc, mm(0.9), 0.55f)
            uniHole(-9.5, -4.0, 30f)   // левое
            uniHole(9.5, -4.0, -30f)   // правое
            uniHole(0.0, 10.5, 0f)     // нижнее
        }
    }
    // винт внизу плиты (кроме C)
    if (type != "C") {
        // The screw sits 6 mm above the bottom edge. For h = 80 that gives sy = 34 mm, which is
        // 8.84 units.
        val sy = (p.h / 2 - 6.0)
        circleStroke(0f, mm(sy), mm(1.6), p.edge, mm(0.6))
    }
    // The accent ring has a 24 mm radius, and its alpha is lit capped at 1.
    if (lit > 0.001f) circleStroke(0f, 0f, mm(24.0), acc, mm(1.6), lit.coerceAtMost(1f))
}

/**
 * Converts millimetres to drawing units; for example, mm(10.0) gives 2.6f.
 */
internal fun mm(v: Double): Float = (v * PLUG_MM).toFloat()
