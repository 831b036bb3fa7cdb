/*
 * Builds the animated night-skyline scenes handed out by builders() under short keys, one private
 * builder per key. Each builder seeds its own Rng32, takes star, window and ripple layouts from it
 * in a fixed order, prebuilds its Path shapes, and returns a Scene made from these locals. The
 * scene's lambdas capture the prebuilt paths and receive a time t and a calm flag c. When c is
 * true, blinking, ripple shimmer, aurora breathing and wheel or sail rotation all hold fixed
 * values. WorldArt, passed in as art, does the shared star, window, block and rim work.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Сцены по странам: код страны → построитель сцены.
 */
object CountryScenes {

    /**
     * Each value is a lambda, so a scene and its paths are built only when that entry is invoked,
     * and built anew on every invocation. The map itself is rebuilt on each call to builders(),
     * and every entry passes the same WorldArt object.
     */
    fun builders(): Map<String, () -> Scene> = mapOf(
        "fr" to { france(WorldArt) },
        "it" to { italy(WorldArt) },
        "md" to { moldova(WorldArt) },
        "ee" to { estonia(WorldArt) },
        "lv" to { latvia(WorldArt) },
        "at" to { austria(WorldArt) },
        "home" to { home(WorldArt) },
        "auto" to { auto(WorldArt) },
        "de" to { germany(WorldArt) },
        "nl" to { netherlands(WorldArt) },
        "fi" to { finland(WorldArt) },
        "us" to { usa(WorldArt) },
        "kz" to { kazakhstan(WorldArt) },
    )

    /**
     * Groups a flat run of numbers into arrays of three, which callers read as x, width and
     * height. Example: (-238, 30, 34, -204, 26, 40) gives [-238, 30, 34] and [-204, 26, 40]. The
     * count must be a multiple of three: a short trailing chunk still becomes an array, and
     * destructuring it into three components, as the France block loop does, throws.
     */
    private fun chunkTriples(vararg v: Double): List<DoubleArray> =
        v.toList().chunked(3).map { it.toDoubleArray() }

    // ── FRANCE · башня с мигающим огнём, рябь на воде ──
    private fun france(art: WorldArt): Scene {
        // The fixed seed and the order of the calls that draw from r (stars, then windows, then
        // ripples) fix every random layout here. Inserting or reordering a draw shifts which
        // values each consumer receives.
        val r = Rng32(71)
        // The gap between the block ending at -104 (-140 + 36) and the one starting at -30 leaves
        // room for the tower, whose feet stand at x -96 and -28.
        val b = chunkTriples(
            -238.0, 30.0, 34.0, -204.0, 26.0, 40.0, -174.0, 30.0, 30.0, -140.0, 24.0, 36.0,
            -30.0, 18.0, 24.0, 36.0, 20.0, 22.0, 96.0, 28.0, 34.0, 128.0, 26.0, 40.0,
            158.0, 30.0, 30.0, 192.0, 24.0, 38.0, 218.0, 22.0, 32.0,
        )
        val stars = art.stars(r, 30, -265.0, -100.0)
        // Windows use the same triples b as the silhouette, so moving or resizing a block means
        // editing this one list for both.
        val windows = art.windowsIn(b, r, 0.5)
        // The same 22 ripples feed both the ground lambda, which draws them, and the Scene's
        // ripples field.
        val ripples = (0 until 22).map {
            // Each ripple takes four draws in order. They give x = -236 + 470·draw, y = HZ + 4 +
            // 30·draw, width 4 + 9·draw, and opacity 0.15 + 0.3·draw rounded to two decimals.
            // Example: an opacity draw of 0.333 gives 0.2499; ×100 rounds to 25, so o = 0.25.
            Ripple(f1(-236 + r.next() * 470), f1(HZ + 4 + r.next() * 30), f1(4 + r.next() * 9), (Math.round((0.15 + r.next() * 0.3) * 100) / 100.0).toFloat())
        }

        val gold = Svg.rgb("#FFC46B")
        // кварталы со скошенными углами крыш
        val blocks = Path().apply {
            // Each triple becomes one closed outline: up the left side, a 3-wide bevel of 6 units
            // to the roof, across, a matching bevel, and down. Example: -238, 30, 34 puts roof
            // corners at (-235, HZ - 34) and (-211, HZ - 34), with the walls meeting the bevels at
            // HZ - 28.
            b.forEach { (x, w, h) ->
                moveTo(f1(x), HZ)
                lineTo(f1(x), f1(HZ - h + 6))
                lineTo(f1(x + 3), f1(HZ - h))
                lineTo(f1(x + w - 3), f1(HZ - h))
                lineTo(f1(x + w), f1(HZ - h + 6))
                lineTo(f1(x + w), HZ)
                close()
            }
        }
        // The tower outline runs from feet at x -96 and -28 to an apex at (-62, -124). The H-40
        // and Q segments cut an arch between the legs before closing. The blinking light in near
        // sits 2 units above the apex, at (-62, -126).
        val tower = Svg.path("M-96 ${HZ}L-82 14L-73 -28L-65.5 -96L-62 -124L-58.5 -96L-51 -28L-42 14L-28 ${HZ}H-40Q-62 18 -84 ${HZ}Z")
        // These three thin bands (y 10–15, -31 to -27 and -92 to -89) sit at the outline's knees
        // at 14, -28 and -96, so moving a knee means moving its band too.
        val towerBands = Svg.path("M-86 10H-38V15H-86Z M-75 -31H-49V-27H-75Z M-66 -92H-58V-89H-66Z")
        val back = art.blocksP(
            chunkTriples(-240.0, 50.0, 20.0, -180.0, 60.0, 26.0, -110.0, 40.0, 18.0, 0.0, 60.0, 24.0, 80.0, 70.0, 20.0, 170.0, 70.0, 26.0)
        )
        // In every lambda, t is the time and c the calm flag. blink(t, c) returns 1 whenever c is
        // true. Otherwise it takes the fractional part of 0.9·t: below 0.45 the light is full (1),
        // above it dims to 0.2, so one cycle lasts about 1.11 units of t. Example: t = 0.3 gives
        // 0.27, lit; t = 0.7 gives 0.63, dimmed. A negative t leaves a negative remainder and
        // stays lit.
        return Scene(
            id = "fr",
            sky0 = Svg.rgb("#0a0618"), sky1 = Svg.rgb("#261241"), sky2 = Svg.rgb("#6b2f5c"),
            glow = Svg.rgb("#FF7A9C"), acc = gold,
            fill = Svg.rgb("#0b0714"), win = Svg.rgb("#FFD49A"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c ->
                // полумесяц
                clipOutCircle(-178f, -176f, 12f) {
                    // The cut circle lies 8 units left of and 4 below this disc's centre and is
                    // slightly smaller, so what remains hugs the upper right. The stars are drawn
                    // afterwards, on top.
                    circle(-170f, -180f, 13f, Svg.rgb("#FFE8D0"), 0.8f)
                }
                art.drawStars(this, stars, t, c)
            },
            far = back,
            farFill = Svg.rgb("#1f1030"),
            farExtra = { },
            near = { t, c ->
                art.rim(this, blocks, Svg.rgb("#0b0714"), gold)
                // башня
                art.rim(this, tower, Svg.rgb("#120a1c"), gold, 1.1f)
                fill(towerBands, gold, 0.55f)
                circle(-62f, -126f, 1.8f, Svg.rgb("#FFE3A8"), blink(t, c))
            },
            windows = windows,
            ground = { t, c ->
                rectFill(-240f, HZ, 480f, 40f, Svg.rgb("#1c0f2e"), 0.7f)
                val ra = if (c) 1f else (0.75 + 0.25 * sin(t * 1.3)).toFloat()
                for (ripple in ripples) {
                    // Each ripple's opacity is its own o times ra. ra is 1 in calm mode; otherwise
                    // it swings between 0.5 and 1 as 0.75 + 0.25·sin(1.3t). Example: at t = 0 a
                    // ripple with o = 0.3 draws at 0.225.
                    line(ripple.x, ripple.y, ripple.x + ripple.w, ripple.y, gold, 1f, ripple.o * ra, cap = StrokeCap.Round)
                }
            },
            wet = true, ripples = ripples,
        )
    }

    // ── ITALY · арочная постройка, ряды огней ──
    private fun italy(art: WorldArt): Scene {
        // Seed 79, with draws for stars and then windows; this scene takes no ripple draws.
        val r = Rng32(79)
        // Six blocks leave the spans -152 to -36 and 54 to 226 open. The arched building (-112 to
        // -48), the arches and the long hall (104 to 216) stand in those spans.
        val b = chunkTriples(
            -238.0, 28.0, 26.0, -206.0, 24.0, 32.0, -178.0, 26.0, 22.0, -36.0, 16.0, 20.0,
            36.0, 18.0, 18.0, 226.0, 14.0, 24.0,
        )
        val stars = art.stars(r, 18, -265.0, -140.0)
        val windows = art.windowsIn(b, r, 0.45)
        val gold = Svg.rgb("#FFB86B")
        // A rectangle from x -112 to -48 up to y 18, capped by a radius-26 half-disc from -106 to
        // -54 drawn with the SVG arc command. Two narrowing rectangles on its top at y -8 reach up
        // to -24.
        val col = Svg.path("M-112 ${HZ}V18H-48V${HZ}Z M-106 18a26 26 0 0 1 52 0Z M-83 -8V-16H-77V-8Z M-81.2 -16V-24H-78.8V-16Z")
        // A low hall from x 104 to 216 whose top bows from y 6 at the ends to y 2 at the middle.
        // The light rows in near span x 110 to 205, inside it.
        val hid = Svg.path("M104 ${HZ}V6Q160 -2 216 6V${HZ}Z")
        val arches = Path().apply {
            // Each (x, w) pair makes a pointed arch: two quadratic curves from (x - 4, HZ) up to
            // (x, HZ - w) and down to (x + 4, HZ), with control points 6 units out at HZ - 0.6w.
            // Example: -150 to 44 peaks at (-150, HZ - 44), with controls at (-156, HZ - 26.4) and
            // (-144, HZ - 26.4).
            listOf(-150 to 44, -136 to 34, 70 to 38, 84 to 30, 236 to 34).forEach { (x, w) ->
                moveTo(x - 4f, HZ.toFloat()); quadraticTo(x - 6f, HZ - w * 0.6f, x.toFloat(), HZ - w.toFloat())
                quadraticTo(x + 6f, HZ - w * 0.6f, x + 4f, HZ.toFloat()); close()
            }
        }
        // The arches are appended to the block path, so a single rim call in near draws blocks and
        // arches with the same fill and accent.
        val city = art.blocksP(b).apply { addPath(arches) }
        // Each T segment reflects the previous control point, keeping the hill wave smooth from y
        // 30 at the left to y 30 at x 240.
        val rip = Svg.path("M-240 ${HZ}V30Q-160 14 -80 28T80 22T240 30V${HZ}Z")
        // In cel the stars go first and the disc after, so the disc covers any star behind it. The
        // radial brush fades from 0.4 to 0 opacity across the 40-unit glow before the solid
        // 16-unit disc is laid on top.
        return Scene(
            id = "it",
            sky0 = Svg.rgb("#0d0714"), sky1 = Svg.rgb("#3a1a2a"), sky2 = Svg.rgb("#8a4a2a"),
            glow = Svg.rgb("#FF9A4A"), acc = gold,
            fill = Svg.rgb("#120a0c"), win = Svg.rgb("#FFD08A"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c ->
                art.drawStars(this, stars, t, c)
                // диск с радиальным свечением
                drawCircle(
                    Svg.radialAt(160f, -120f, 40f, 40f, 0f to Svg.rgb("#FFB25B", 0.4f), 1f to Svg.rgb("#FFB25B", 0f)),
                    40f, Offset(160f, -120f),
                )
                circle(160f, -120f, 16f, Svg.rgb("#FFC977"), 0.85f)
            },
            far = rip,
            farFill = Svg.rgb("#2a1418"),
            farExtra = { },
            near = { _, _ ->
                art.rim(this, city, Svg.rgb("#120a0c"), gold)
                art.rim(this, col, Svg.rgb("#160c10"), gold, 1.1f)
                art.rim(this, hid, Svg.rgb("#1a0e0e"), gold, 1.1f)
                // 3 огненных ряда
                for (k in 0 until 3) {
                    // Rows rise 15 units at a time, from HZ - 14 to HZ - 44, and fade from 0.55 to
                    // 0.43 to 0.31 opacity.
                    val yk = HZ - 14f - 15f * k
                    var x = 110f
                    // x takes 110, 119, … 200, giving eleven lamps per row because 209 fails the <
                    // 208 test. The last lamp ends at 205, inside the hall's right end at 216.
                    while (x < 208f) {
                        roundRect(x, yk, 5f, 9f, 2.4f, Svg.rgb("#FFB25B"), 0.55f - 0.12f * k)
                        x += 9f
                    }
                }
            },
            windows = windows,
            ground = { _, _ -> },
            wet = false, ripples = emptyList(),
        )
    }

    // ── MOLDOVA · здание с колоннами, шпиль, полосы на воде ──
    private fun moldova(art: WorldArt): Scene {
        val r = Rng32(83)
        // Blocks leave -152 to -30 open for the columned building (-108 to -36) and the tall shape
        // at -142 to -122.
        val b = chunkTriples(
            -238.0, 30.0, 30.0, -204.0, 28.0, 22.0, -176.0, 24.0, 34.0, -30.0, 16.0, 18.0,
            36.0, 16.0, 20.0, 96.0, 26.0, 28.0, 126.0, 30.0, 36.0, 160.0, 24.0, 24.0,
            188.0, 30.0, 32.0, 220.0, 20.0, 26.0,
        )
        val stars = art.stars(r, 40)
        val windows = art.windowsIn(b, r, 0.45)
        val gold = Svg.rgb("#FFD34A")
        // A rectangle from x -104 to -40 with a doorway notch between -86 and -58, whose Q curve
        // peaks near y 27. Two stepped cornices follow, at y 0 to 8 and y -8 to 0.
        val domes = Svg.path("M-104 ${HZ}V8H-40V$HZ" + "H-58V34Q-72 20 -86 34V$HZ" + "Z M-108 8H-36V0H-108Z M-96 0H-48V-8H-96Z")
        // A shaft from x -140 to -124 with a cap, a narrower upper stage and a pointed top at
        // (-132, -44). It is merged into the city path on the next line, so it shares the blocks'
        // fill and rim.
        val fountain = Svg.path("M-140 ${HZ}V-6H-124V${HZ}Z M-142 -6H-122V-10H-142Z M-138 -10V-30H-126V-10Z M-139 -30L-132 -44L-125 -30Z")
        val city = art.blocksP(b).apply { addPath(fountain) }
        val back = Svg.path("M-240 ${HZ}V34Q-180 22 -120 32T0 28T120 26T240 32V${HZ}Z")
        // In near, the two column rectangles at x -100 and -50 (y 10 to 54) are drawn after the
        // building's rim, so they lie over its face below the cornice.
        return Scene(
            id = "md",
            sky0 = Svg.rgb("#050a1c"), sky1 = Svg.rgb("#14204a"), sky2 = Svg.rgb("#3a3a6a"),
            glow = Svg.rgb("#FFC63A"), acc = gold,
            fill = Svg.rgb("#070a16"), win = Svg.rgb("#FFD08A"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c ->
                clipOutCircle(158f, -186f, 12.5f) {
                    // Here the cut circle lies 8 right of and 4 above the disc, so the remaining
                    // sliver faces the lower left, opposite to France.
                    circle(150f, -182f, 14f, Svg.rgb("#FFF1C8"), 0.8f)
                }
                art.drawStars(this, stars, t, c)
            },
            far = back,
            farFill = Svg.rgb("#151a38"),
            farExtra = { },
            near = { _, _ ->
                art.rim(this, city, Svg.rgb("#070a16"), gold)
                art.rim(this, domes, Svg.rgb("#0c0f1e"), gold, 1.1f)
                // две колонны
                for (i in listOf(-100f, -50f)) rectFill(i, 10f, 4f, 44f, Svg.rgb("#262a44"), 0.9f)
            },
            windows = windows,
            ground = { _, _ ->
                // рябь на воде
                rectFill(-240f, HZ, 480f, 30f, Svg.rgb("#16203a"), 0.6f)
                for (i in 0 until 6) {
                    // Six full-width lines sit at HZ + 4, + 9, … + 29 and fade from 0.35 to 0.15
                    // opacity in steps of 0.04. They ignore t and c, unlike the shimmering ripple
                    // scenes.
                    val wy = HZ + 4f + 5f * i
                    line(-240f, wy, 240f, wy, Svg.rgb("#3d6a3a"), 1f, 0.35f - i * 0.04f, cap = StrokeCap.Round)
                }
            },
            wet = false, ripples = emptyList(),
        )
    }

    // ── ESTONIA · шпиль с красным огнём, рябь на воде ──
    private fun estonia(art: WorldArt): Scene {
        val r = Rng32(89)
        val b = chunkTriples(
            -238.0, 26.0, 28.0, -208.0, 22.0, 34.0, -182.0, 26.0, 24.0, -34.0, 16.0, 20.0,
            36.0, 18.0, 22.0, 150.0, 24.0, 30.0, 178.0, 26.0, 24.0, 208.0, 30.0, 32.0,
        )
        val stars = art.stars(r, 44)
        val windows = art.windowsIn(b, r, 0.5)
        // Seed 89 has already fed stars and windows. These 20 ripples draw widths up to 4 +
        // 10·draw, and their opacity starts from 0.12.
        val ripples = (0 until 20).map {
            Ripple(f1(-236 + r.next() * 470), f1(HZ + 4 + r.next() * 30), f1(4 + r.next() * 10), (Math.round((0.12 + r.next() * 0.3) * 100) / 100.0).toFloat())
        }

        val pale = Svg.rgb("#9FD0FF")
        // A slim base (x -96 to -80) topped by a triangle to an apex at (-88, -112). The red light
        // in near sits 2 units above, at (-88, -114).
        val spire = Svg.path("M-96 ${HZ}V-4H-80V${HZ}Z M-97 -4L-88 -112L-79 -4Z")
        // Three small house shapes, each a box with a triangular roof, one left of the spire and
        // two to the right. They are appended to the block path so they share its fill and rim.
        val crane = Svg.path("M-140 ${HZ}V8H-122V${HZ}Z M-142 8L-131 -10L-120 8Z M96 ${HZ}V14H112V${HZ}Z M94 14L104 -2L114 14Z M122 ${HZ}V22H136V${HZ}Z M120 22L129 8L138 22Z")
        val city = art.blocksP(b).apply { addPath(crane) }
        val back = art.blocksP(
            chunkTriples(-240.0, 40.0, 18.0, -170.0, 50.0, 24.0, -60.0, 50.0, 16.0, 40.0, 60.0, 22.0, 140.0, 100.0, 18.0)
        )
        return Scene(
            id = "ee",
            sky0 = Svg.rgb("#030a18"), sky1 = Svg.rgb("#0b2440"), sky2 = Svg.rgb("#2b5a7a"),
            glow = Svg.rgb("#9AD4FF"), acc = pale,
            fill = Svg.rgb("#050c16"), win = Svg.rgb("#FFE3B0"), side = 1,
            mirror = true,
            stars = stars,
            cel = { t, c ->
                clipOutCircle(-158f, -190f, 12f) {
                    // The cut circle is 8 left of and 4 above the disc, leaving the crescent on
                    // the lower right.
                    circle(-150f, -186f, 13.5f, Svg.rgb("#EAF4FF"), 0.8f)
                }
                art.drawStars(this, stars, t, c)
            },
            far = back,
            farFill = Svg.rgb("#0e2238"),
            farExtra = { },
            near = { t, c ->
                art.rim(this, city, Svg.rgb("#050c16"), pale)
                art.rim(this, spire, Svg.rgb("#08121e"), pale, 1.1f)
                // красный проблеск
                circle(-88f, -114f, 1.8f, Svg.rgb("#FF4A4A"), blink(t, c))
            },
            windows = windows,
            ground = { t, c ->
                rectFill(-240f, HZ, 480f, 40f, Svg.rgb("#0c2036"), 0.7f)
                val ra = if (c) 1f else (0.75 + 0.25 * sin(t * 1.3)).toFloat()
                for (ripple in ripples) line(ripple.x, ripple.y, ripple.x + ripple.w, ripple.y, Svg.rgb("#CFE6FF"), 1f, ripple.o * ra, cap = StrokeCap.Round)
            },
            wet = true, ripples = ripples,
        )
    }

    // ── LATVIA · ряды фронтонов, башня со шпилем, рябь на воде ──
    private fun latvia(art: WorldArt): Scene {
        val r = Rng32(97)
        // The left row steps by 16 from -238 to -78, with single gables at -40 and 34. The right
        // row steps by 16 to 214 and then by only 14 to 228. The tower stands at x 98 to 118,
        // between the rows.
        val w = listOf(-238, -222, -206, -190, -174, -158, -142, -126, -110, -94, -78, -40, 34, 150, 166, 182, 198, 214, 228)
        // Width is 15, except at x = 228, which gets 12 so that gable ends at 240, where the
        // ground strips end. Height is 26 + 5·((5i) mod 4). Since 5i mod 4 equals i mod 4, heights
        // cycle 26, 31, 36, 41; for example, i = 2 gives 10 mod 4 = 2, so 36.
        val b = w.mapIndexed { i, x -> doubleArrayOf(x.toDouble(), if (x == 228) 12.0 else 15.0, 26.0 + ((i * 5) % 4) * 5) }
        val stars = art.stars(r, 24, -265.0, -100.0)
        // Window areas use each gable's height minus 8. For i = 0, windowsIn sees x -238, width 15
        // and height 18, while the silhouette keeps the full 26.
        val windows = art.windowsIn(b.map { doubleArrayOf(it[0], it[1], it[2] - 8.0) }, r, 0.5)
        val ripples = (0 until 24).map {
            Ripple(f1(-236 + r.next() * 470), f1(HZ + 4 + r.next() * 30), f1(4 + r.next() * 10), (Math.round((0.15 + r.next() * 0.3) * 100) / 100.0).toFloat())
        }

        val coral = Svg.rgb("#FF9A7A")
        // gableP receives this Path as its last argument, so every gable is added to one shared
        // path drawn by a single rim call.
        val gables = Path().apply { b.forEach { art.gableP(it[0], it[1], it[2], this) } }
        // A base box from x 98 to 118, a ledge, a narrower stage, a pointed roof to -40, a stem to
        // -52 and a needle to (108, -104). The light at (108, -106) in near sits just above the
        // needle and is drawn without blink.
        val paus = Svg.path("M98 ${HZ}V-2H118V${HZ}Z M96 -2H120V-8H96Z M100 -8V-26H116V-8Z M101 -26L108 -40L115 -26Z M105 -40V-52H111V-40Z M106 -52L108 -104L110 -52Z")
        val dome = Path().apply {
            // The far row reuses the x list shifted 7 right, with width 13 and heights 16 +
            // 4·((3i) mod 4). Since 3i mod 4 cycles 0, 3, 2, 1, heights run 16, 28, 24, 20 and
            // repeat, out of step with the near gables.
            w.forEachIndexed { i, x -> art.gableP(x + 7.0, 13.0, 16.0 + ((i * 3) % 4) * 4, this) }
        }
        return Scene(
            id = "lv",
            sky0 = Svg.rgb("#0a0510"), sky1 = Svg.rgb("#2a0f1e"), sky2 = Svg.rgb("#6a2433"),
            glow = Svg.rgb("#FF6A5A"), acc = coral,
            fill = Svg.rgb("#0c0710"), win = Svg.rgb("#FFD2A0"), side = 1,
            mirror = true,
            stars = stars,
            cel = { t, c ->
                clipOutCircle(164f, -186f, 12f) {
                    // The cut circle is 8 right of and 4 above the disc, as in Moldova.
                    circle(156f, -182f, 13.5f, Svg.rgb("#FFE6D8"), 0.8f)
                }
                art.drawStars(this, stars, t, c)
            },
            far = dome,
            farFill = Svg.rgb("#24101c"),
            farExtra = { },
            near = { _, _ ->
                art.rim(this, gables, Svg.rgb("#0c0710"), coral)
                art.rim(this, paus, Svg.rgb("#120a12"), coral, 1.1f)
                circle(108f, -106f, 2f, Svg.rgb("#FFC46B"))
            },
            windows = windows,
            ground = { t, c ->
                rectFill(-240f, HZ, 480f, 40f, Svg.rgb("#24101e"), 0.7f)
                val ra = if (c) 1f else (0.75 + 0.25 * sin(t * 1.3)).toFloat()
                for (ripple in ripples) line(ripple.x, ripple.y, ripple.x + ripple.w, ripple.y, Svg.rgb("#FFC9A0"), 1f, ripple.o * ra, cap = StrokeCap.Round)
            },
            wet = true, ripples = ripples,
        )
    }

    // ── AUSTRIA · шпиль, вращающееся колесо обозрения ──
    private fun austria(art: WorldArt): Scene {
        // Seed 101; only stars and windows draw from r, so the wheel geometry is fixed.
        val r = Rng32(101)
        val b = chunkTriples(
            -238.0, 30.0, 32.0, -204.0, 26.0, 40.0, -176.0, 30.0, 28.0, -36.0, 16.0, 22.0,
            36.0, 18.0, 20.0, 92.0, 22.0, 26.0, 200.0, 24.0, 34.0, 226.0, 14.0, 26.0,
        )
        val stars = art.stars(r, 34)
        val windows = art.windowsIn(b, r, 0.48)
        val gold = Svg.rgb("#F5D27A")
        val opera = Svg.path("M-132 ${HZ}V10H-70V$HZ" + "Z M-134 10L-101 -8L-68 10Z M-96 -8V-24H-84V-8Z M-97 -24L-90 -108L-83 -24Z")
        val city = art.blocksP(b)
        // These are open A-frames, stroked in near rather than filled. The outer one peaks at
        // (152, -2), 2 units below the wheel hub at (152, -4).
        val stand = Svg.path("M138 ${HZ}L152 -2L166 ${HZ} M144 ${HZ}L152 6L160 ${HZ}")
        val beams = Path().apply {
            for (k in 0 until 8) {
                // Eight spokes at 45-degree steps run from (0, 0) out to radius 34, built around
                // the origin so the transform in near can place and turn them. Example: k = 1 ends
                // near (24.0, 24.0).
                val a = k * PI / 4.0
                moveTo(0f, 0f); lineTo((34f * cos(a)).toFloat(), (34f * sin(a)).toFloat())
            }
        }
        val back = art.blocksP(
            chunkTriples(-240.0, 50.0, 22.0, -170.0, 40.0, 28.0, -60.0, 60.0, 18.0, 30.0, 50.0, 24.0, 170.0, 70.0, 22.0)
        )
        return Scene(
            id = "at",
            sky0 = Svg.rgb("#08061a"), sky1 = Svg.rgb("#1f1640"), sky2 = Svg.rgb("#4a2f5a"),
            glow = Svg.rgb("#FFB0C8"), acc = gold,
            fill = Svg.rgb("#0a0814"), win = Svg.rgb("#FFE0A0"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c ->
                clipOutRect(158f, -200f, 178f, -170f) {
                    // The cut region here is a rectangle, not a circle, and its first x equals the
                    // disc's centre x of 158.
                    circle(158f, -185f, 13f, Svg.rgb("#FFF0D6"), 0.8f)
                }
                art.drawStars(this, stars, t, c)
            },
            far = back,
            farFill = Svg.rgb("#1a1230"),
            farExtra = { },
            near = { t, c ->
                art.rim(this, city, Svg.rgb("#0a0814"), gold)
                art.rim(this, opera, Svg.rgb("#100c1a"), gold, 1.1f)
                // колесо обозрения: опора, вращающийся обод со спицами и кабинками
                stroke(stand, gold, 1.2f, 0.8f, cap = StrokeCap.Round)
                withTransform({
                    // Translating first and then rotating about the new origin spins the wheel
                    // about its hub. Swapping the two would make the wheel orbit the scene origin
                    // instead.
                    translate(152f, -4f)
                    // The angle grows 6 degrees per unit of t, wrapped by % 360, and calm mode
                    // holds it at 0. Example: t = 75 gives 450 % 360 = 90 degrees.
                    rotate(if (c) 0f else (6 * t % 360).toFloat(), Offset.Zero)
                }) {
                    // Rim, spokes and cabins are drawn inside the transform and turn together; the
                    // hub dot drawn after the block stays fixed.
                    circleStroke(0f, 0f, 34f, gold, 1.2f, 0.85f)
                    stroke(beams, gold, 0.6f, 0.6f)
                    for (k in 0 until 8) {
                        val a = k * PI / 4.0
                        // Each cabin is a 4.8 by 4 rounded box centred on a spoke end via offsets
                        // of -2.4 and -2, and it tilts with the wheel. Example: k = 2 puts it at
                        // (0, 34), which is (152, 30) on screen at angle 0.
                        roundRect((34f * cos(a)).toFloat() - 2.4f, (34f * sin(a)).toFloat() - 2f, 4.8f, 4f, 1f, Svg.rgb("#FFD38A"), 0.85f)
                    }
                }
                circle(152f, -4f, 2.4f, gold)
            },
            windows = windows,
            ground = { _, _ -> },
            wet = false, ripples = emptyList(),
        )
    }

    // ── HOME · тихий квартал у дома ──
    private fun home(art: WorldArt): Scene {
        // Seed 61; only stars and windows draw from r, and near draws nothing but the city rim.
        val r = Rng32(61)
        val b = chunkTriples(
            -238.0, 24.0, 22.0, -210.0, 20.0, 28.0, -186.0, 24.0, 18.0, -34.0, 16.0, 18.0,
            36.0, 18.0, 20.0, 96.0, 26.0, 28.0, 150.0, 22.0, 22.0, 196.0, 30.0, 26.0,
        )
        val stars = art.stars(r, 36)
        val windows = art.windowsIn(b, r, 0.55)
        val mint = Svg.rgb("#5E8070")
        val city = art.blocksP(b)
        val back = Svg.path("M-240 ${HZ}V30Q-160 18 -80 26T80 20T240 28V${HZ}Z")
        // side is 0 here, while every other scene in this object passes 1.
        return Scene(
            id = "home",
            sky0 = Svg.rgb("#030a08"), sky1 = Svg.rgb("#0a1f17"), sky2 = Svg.rgb("#1b3a2c"),
            glow = Svg.rgb("#2f6b50"), acc = mint,
            fill = Svg.rgb("#05110c"), win = Svg.rgb("#FFC27A"), side = 0,
            mirror = false,
            stars = stars,
            cel = { t, c ->
                clipOutCircle(-142f, -184f, 11f) {
                    // The cut circle (radius 11) is 8 right of and 4 above the radius-12 disc.
                    circle(-150f, -180f, 12f, Svg.rgb("#E6F5EC"), 0.7f)
                }
                art.drawStars(this, stars, t, c)
            },
            far = back,
            farFill = Svg.rgb("#0a1a13"),
            farExtra = { },
            near = { _, _ -> art.rim(this, city, Svg.rgb("#05110c"), mint) },
            windows = windows,
            ground = { _, _ -> },
            wet = false, ripples = emptyList(),
        )
    }

    // ── AUTO · город с мачтой, мигающий огонь ──
    private fun auto(art: WorldArt): Scene {
        val r = Rng32(67)
        // Blocks leave x -150 to -36 open around the mast, which stands at -94 to -74.
        val b = chunkTriples(
            -238.0, 28.0, 30.0, -206.0, 24.0, 38.0, -178.0, 28.0, 26.0, -36.0, 16.0, 20.0,
            36.0, 18.0, 22.0, 150.0, 26.0, 34.0, 180.0, 24.0, 28.0, 208.0, 30.0, 36.0,
        )
        val stars = art.stars(r, 48)
        val windows = art.windowsIn(b, r, 0.5)
        // The same bright mint serves as glow, acc and rim colour, and the windows use a pale mint
        // instead of warm yellow.
        val mint = Svg.rgb("#00FFA3")
        // Mast tip at (-84, -96), under the light at (-84, -98).
        val mast = Svg.path("M-94 ${HZ}L-86 -60H-82L-74 ${HZ}Z M-85.5 -60V-96H-82.5V-60Z")
        val city = art.blocksP(b)
        val back = art.blocksP(
            chunkTriples(-240.0, 60.0, 20.0, -150.0, 50.0, 26.0, -40.0, 70.0, 18.0, 60.0, 60.0, 24.0, 150.0, 90.0, 20.0)
        )
        // cel draws only stars; this scene has no moon or sun disc.
        return Scene(
            id = "auto",
            sky0 = Svg.rgb("#020a08"), sky1 = Svg.rgb("#0a2a22"), sky2 = Svg.rgb("#145046"),
            glow = Svg.rgb("#00FFA3"), acc = mint,
            fill = Svg.rgb("#03100c"), win = Svg.rgb("#9FFFD8"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c -> art.drawStars(this, stars, t, c) },
            far = back,
            farFill = Svg.rgb("#082019"),
            farExtra = { },
            near = { t, c ->
                art.rim(this, city, Svg.rgb("#03100c"), mint)
                art.rim(this, mast, Svg.rgb("#06140f"), mint, 1.1f)
                circle(-84f, -98f, 1.8f, Svg.rgb("#FF4A4A"), blink(t, c))
            },
            windows = windows,
            ground = { _, _ -> },
            wet = false, ripples = emptyList(),
        )
    }

    // ── GERMANY · телебашня с шаром, ворота с колоннами ──
    private fun germany(art: WorldArt): Scene {
        val r = Rng32(103)
        // Blocks leave -146 to -36 open for the tower and 54 to 196 for the gate, which spans x
        // 100 to 180.
        val b = chunkTriples(
            -238.0, 30.0, 34.0, -204.0, 28.0, 26.0, -172.0, 26.0, 38.0, -36.0, 16.0, 20.0,
            36.0, 18.0, 22.0, 196.0, 26.0, 30.0, 224.0, 16.0, 24.0,
        )
        val stars = art.stars(r, 30)
        val windows = art.windowsIn(b, r, 0.5)
        val gold = Svg.rgb("#FFCE00")
        // Shaft, the ball at (-84, -60) and the needle up to -118.
        val tower = Svg.path("M-89 ${HZ}L-86 -50H-82L-79 ${HZ}Z M-85 -70V-118H-83V-70Z")
        // The gate's bottom edge rises to y 24 between solid pillars that reach HZ at 110–118,
        // 126–134, 142–148, 156–162 and 170–176. Above sit a beam from 100 to 180 and a top block
        // from 126 to 154.
        val gate = Svg.path(
            "M104 ${HZ}V16H176V${HZ}H170V24H162V${HZ}H156V24H148V${HZ}H142V24H134V${HZ}H126V24H118V${HZ}H110V24H104Z M100 16H180V8H100Z M126 8H154V2H126Z"
        )
        val city = art.blocksP(b)
        val back = art.blocksP(
            chunkTriples(-240.0, 50.0, 22.0, -170.0, 60.0, 28.0, -60.0, 50.0, 18.0, 40.0, 60.0, 24.0, 170.0, 70.0, 22.0)
        )
        // In near, the radius-10 ball at (-84, -60) covers y -70 to -50, exactly bridging the
        // shaft top at -50 and the needle base at -70. Its outline and the gate are drawn after
        // it, and the red light at -120 sits 2 above the needle tip.
        return Scene(
            id = "de",
            sky0 = Svg.rgb("#07080f"), sky1 = Svg.rgb("#1b1f33"), sky2 = Svg.rgb("#4a4250"),
            glow = Svg.rgb("#FFB04A"), acc = gold,
            fill = Svg.rgb("#08090d"), win = Svg.rgb("#FFE0A0"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c -> art.drawStars(this, stars, t, c) },
            far = back,
            farFill = Svg.rgb("#15172a"),
            farExtra = { },
            near = { t, c ->
                art.rim(this, city, Svg.rgb("#08090d"), gold)
                art.rim(this, tower, Svg.rgb("#0c0d14"), gold, 1.1f)
                circle(-84f, -60f, 10f, Svg.rgb("#0c0d14"))
                circleStroke(-84f, -60f, 10f, gold, 1.1f, 0.55f)
                art.rim(this, gate, Svg.rgb("#0c0d14"), gold, 1.1f)
                circle(-84f, -120f, 1.8f, Svg.rgb("#FF4A4A"), blink(t, c))
            },
            windows = windows,
            ground = { _, _ -> },
            wet = false, ripples = emptyList(),
        )
    }

    // ── NETHERLANDS · мельница с крыльями, дома у канала, рябь на воде ──
    private fun netherlands(art: WorldArt): Scene {
        val r = Rng32(107)
        // Two canal rows step by 16: -238 to -158 on the left and 96 to 224 on the right, with the
        // mill between them.
        val w = listOf(-238, -222, -206, -190, -174, -158, 96, 112, 128, 144, 160, 176, 192, 208, 224)
        // Heights cycle 28, 34, 40 by index.
        val b = w.mapIndexed { i, x -> doubleArrayOf(x.toDouble(), 16.0, 28.0 + (i % 3) * 6) }
        val stars = art.stars(r, 28, -265.0, -100.0)
        val windows = art.windowsIn(b.map { doubleArrayOf(it[0], it[1], it[2] - 8.0) }, r, 0.5)
        // Seed 107 feeds stars and windows first; these 20 ripples come last.
        val ripples = (0 until 20).map {
            Ripple(f1(-236 + r.next() * 470), f1(HZ + 4 + r.next() * 30), f1(4 + r.next() * 10), (Math.round((0.12 + r.next() * 0.3) * 100) / 100.0).toFloat())
        }
        val orange = Svg.rgb("#FF9A3C")
        val gables = Path().apply { b.forEach { art.gableP(it[0], it[1], it[2], this) } }
        // The mill body narrows up to the cap; the sails turn about the hub at (-84, -14).
        val mill = Svg.path("M-100 ${HZ}L-92 -6H-76L-68 ${HZ}Z M-94 -6Q-84 -22 -74 -6Z")
        // The sails are built about (0, 0) so the transform in near can move them to the hub and
        // turn them.
        val sails = Path().apply {
            for (k in 0 until 4) {
                val a = k * PI / 2.0
                // Each sail is a quadrilateral: from the hub out to radius 40, 7 units across at
                // right angles, back in to radius 10, and closed to the hub. Example: k = 0 gives
                // (0, 0), (40, 0), (40, 7), (10, 7).
                moveTo(0f, 0f); lineTo((40f * cos(a)).toFloat(), (40f * sin(a)).toFloat())
                lineTo((40f * cos(a) + 7f * cos(a + PI / 2)).toFloat(), (40f * sin(a) + 7f * sin(a + PI / 2)).toFloat())
                lineTo((10f * cos(a) + 7f * cos(a + PI / 2)).toFloat(), (10f * sin(a) + 7f * sin(a + PI / 2)).toFloat())
                close()
            }
        }
        // far and farFill are both null, so this scene has no far layer; the houses and mill all
        // belong to near.
        return Scene(
            id = "nl",
            sky0 = Svg.rgb("#050a16"), sky1 = Svg.rgb("#142a4a"), sky2 = Svg.rgb("#3a4a6a"),
            glow = Svg.rgb("#FF8A3C"), acc = orange,
            fill = Svg.rgb("#060a14"), win = Svg.rgb("#FFD49A"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c ->
                clipOutCircle(168f, -190f, 12f) {
                    // The cut circle is 8 right of and 4 above the disc.
                    circle(160f, -186f, 13f, Svg.rgb("#FFF1DA"), 0.8f)
                }
                art.drawStars(this, stars, t, c)
            },
            far = null,
            farFill = null,
            farExtra = { },
            near = { t, c ->
                art.rim(this, gables, Svg.rgb("#060a14"), orange)
                art.rim(this, mill, Svg.rgb("#0a0f1c"), orange, 1.1f)
                withTransform({
                    // As with the wheel, translating before rotating turns the sails about (-84,
                    // -14). Example: t = 27 gives 540 % 360 = 180 degrees.
                    translate(-84f, -14f)
                    // The sails turn 20 degrees per unit of t and stand still in calm mode.
                    rotate(if (c) 0f else (20 * t % 360).toFloat(), Offset.Zero)
                }) {
                    // Only the sails sit inside the transform; the hub dot drawn after it stays
                    // put.
                    art.rim(this, sails, Svg.rgb("#0a0f1c"), orange, 0.7f)
                }
                circle(-84f, -14f, 1.8f, orange)
            },
            windows = windows,
            ground = { t, c ->
                rectFill(-240f, HZ, 480f, 40f, Svg.rgb("#0c1a30"), 0.7f)
                val ra = if (c) 1f else (0.75 + 0.25 * sin(t * 1.3)).toFloat()
                for (ripple in ripples) line(ripple.x, ripple.y, ripple.x + ripple.w, ripple.y, Svg.rgb("#FFD9A8"), 1f, ripple.o * ra, cap = StrokeCap.Round)
            },
            wet = true, ripples = ripples,
        )
    }

    // ── FINLAND · еловый лес, северное сияние, озеро ──
    private fun finland(art: WorldArt): Scene {
        // Seed 109 feeds stars, windows and 18 ripples before the pines, so the forest layout
        // depends on every draw before it.
        val r = Rng32(109)
        // Two of these blocks fall in the treeless span from -60 to 90; the other two stand among
        // the trees to its right.
        val b = chunkTriples(-36.0, 16.0, 18.0, 36.0, 18.0, 20.0, 150.0, 24.0, 26.0, 178.0, 22.0, 20.0)
        val stars = art.stars(r, 52, -265.0, -120.0)
        val windows = art.windowsIn(b, r, 0.55)
        val ripples = (0 until 18).map {
            Ripple(f1(-236 + r.next() * 470), f1(HZ + 4 + r.next() * 30), f1(4 + r.next() * 10), (Math.round((0.12 + r.next() * 0.3) * 100) / 100.0).toFloat())
        }
        val ice = Svg.rgb("#9FE8FF")
        val pines = Path().apply {
            // Three stacked triangles per tree, each tree 12 to 20 units wide.
            var x = -240.0
            while (x < 240.0) {
                // Each pass takes draws for height 30 + 34·draw, half-width 6 + 4·draw and the
                // step. The draws are taken even where no tree is drawn, so the treeless gap does
                // not shift the sequence.
                val h = 30 + r.next() * 34
                val hw = 6 + r.next() * 4
                // Trees are skipped for x from -60 to 90 inclusive, keeping the middle clear for
                // the town blocks.
                if (x < -60 || x > 90) for (k in 0 until 3) {
                    // Tiers start at HZ - h and drop 0.28h each; each is 0.42h tall, and its
                    // half-width grows by 0.2 of hw per tier. Example: h = 40 and hw = 8 give tops
                    // at HZ - 40, HZ - 28.8 and HZ - 17.6 with half-widths 4.8, 6.4 and 8.
                    val top = HZ - h + k * h * 0.28
                    moveTo(f1(x - hw * (0.6 + 0.2 * k)), f1(top + h * 0.42)); lineTo(f1(x), f1(top))
                    lineTo(f1(x + hw * (0.6 + 0.2 * k)), f1(top + h * 0.42)); close()
                }
                x += 12 + r.next() * 8
            }
        }
        // The band's upper edge runs from y -150 at the left to -190 at the right, and its lower
        // edge returns from -150 to -110. It is filled only in cel, not as a layer.
        val aurora = Svg.path("M-240 -150Q-160 -200 -80 -160T80 -170T240 -190V-150Q160 -130 80 -135T-80 -125T-240 -110Z")
        val city = art.blocksP(b)
        // The aurora is filled after the stars and tints over them. Its opacity is 0.35 in calm
        // mode, otherwise 0.3 + 0.12·sin(0.7t), between 0.18 and 0.42. The gradient is rebuilt
        // from the path's bounds each time cel runs, going from transparent violet through solid
        // teal at 0.6 to transparent teal.
        return Scene(
            id = "fi",
            sky0 = Svg.rgb("#020814"), sky1 = Svg.rgb("#0a2436"), sky2 = Svg.rgb("#1f4a5a"),
            glow = Svg.rgb("#4AFFC8"), acc = ice,
            fill = Svg.rgb("#040b12"), win = Svg.rgb("#FFE3B0"), side = 1,
            mirror = true,
            stars = stars,
            cel = { t, c ->
                art.drawStars(this, stars, t, c)
                // The aurora breathes slowly and holds still in calm mode.
                val a = if (c) 0.35f else (0.3 + 0.12 * sin(t * 0.7)).toFloat()
                fill(aurora, Svg.linear(aurora.getBounds(), 0f, 0f, 0f, 1f, 0f to Svg.rgb("#7A5CFF", 0f), 0.6f to Svg.rgb("#4AFFC8"), 1f to Svg.rgb("#4AFFC8", 0f)), a)
            },
            far = pines,
            farFill = Svg.rgb("#061018"),
            farExtra = { },
            near = { _, _ -> art.rim(this, city, Svg.rgb("#040b12"), ice) },
            windows = windows,
            ground = { t, c ->
                rectFill(-240f, HZ, 480f, 40f, Svg.rgb("#0a1c2a"), 0.7f)
                val ra = if (c) 1f else (0.75 + 0.25 * sin(t * 1.3)).toFloat()
                for (ripple in ripples) line(ripple.x, ripple.y, ripple.x + ripple.w, ripple.y, Svg.rgb("#CFF4FF"), 1f, ripple.o * ra, cap = StrokeCap.Round)
            },
            wet = true, ripples = ripples,
        )
    }

    // ── USA · небоскрёбы, шпиль с красным огнём ──
    private fun usa(art: WorldArt): Scene {
        val r = Rng32(113)
        // These blocks are much taller than elsewhere (48 to 92 units), and x -130 to -36 stays
        // open for the stepped tower at -100 to -68.
        val b = chunkTriples(
            -238.0, 26.0, 60.0, -208.0, 22.0, 84.0, -182.0, 28.0, 48.0, -150.0, 20.0, 70.0,
            -36.0, 16.0, 24.0, 36.0, 18.0, 28.0, 132.0, 24.0, 64.0, 160.0, 26.0, 92.0,
            190.0, 22.0, 56.0, 216.0, 24.0, 76.0,
        )
        val stars = art.stars(r, 26, -265.0, -140.0)
        val windows = art.windowsIn(b, r, 0.45)
        val steel = Svg.rgb("#B8C6FF")
        // Stepped tower with its spire tip at (-84, -150), under the light at (-84, -152).
        val spire = Svg.path("M-100 ${HZ}V-40H-68V${HZ}Z M-96 -40V-80H-72V-40Z M-91 -80V-104H-77V-80Z M-86 -104L-84 -150L-82 -104Z")
        val city = art.blocksP(b)
        val back = art.blocksP(
            chunkTriples(-240.0, 40.0, 40.0, -180.0, 50.0, 56.0, -60.0, 40.0, 30.0, 100.0, 50.0, 50.0, 170.0, 70.0, 44.0)
        )
        // steel is both acc and rim colour; the red light in near dims through blink(t, c), like
        // the lights in France, Estonia, Auto and Germany.
        return Scene(
            id = "us",
            sky0 = Svg.rgb("#04060f"), sky1 = Svg.rgb("#121a3a"), sky2 = Svg.rgb("#3a2f5a"),
            glow = Svg.rgb("#FF7A5A"), acc = steel,
            fill = Svg.rgb("#05070f"), win = Svg.rgb("#FFF0C0"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c -> art.drawStars(this, stars, t, c) },
            far = back,
            farFill = Svg.rgb("#10142c"),
            farExtra = { },
            near = { t, c ->
                art.rim(this, city, Svg.rgb("#05070f"), steel)
                art.rim(this, spire, Svg.rgb("#080b16"), steel, 1.1f)
                circle(-84f, -152f, 1.8f, Svg.rgb("#FF4A4A"), blink(t, c))
            },
            windows = windows,
            ground = { _, _ -> },
            wet = false, ripples = emptyList(),
        )
    }

    // ── KAZAKHSTAN · башня с золотым шаром, горы ──
    private fun kazakhstan(art: WorldArt): Scene {
        val r = Rng32(127)
        // Seed 127 draws for stars and then windows; the blocks leave -152 to -36 open around the
        // tower at -94 to -74.
        val b = chunkTriples(
            -238.0, 28.0, 30.0, -206.0, 24.0, 40.0, -178.0, 26.0, 26.0, -36.0, 16.0, 22.0,
            36.0, 18.0, 20.0, 150.0, 26.0, 44.0, 180.0, 24.0, 32.0, 208.0, 30.0, 38.0,
        )
        val stars = art.stars(r, 40)
        val windows = art.windowsIn(b, r, 0.5)
        val sun = Svg.rgb("#FEC50C")
        // A bundle of stems rising to the ball at (-84, -70), with a spike on top.
        val tower = Svg.path("M-94 ${HZ}Q-86 -10 -90 -62H-86Q-84 -10 -84 ${HZ}Z M-74 ${HZ}Q-82 -10 -78 -62H-82Q-84 -10 -84 ${HZ}Z M-85 -80V-92H-83V-80Z")
        // The ridge runs from x -240 to 240, with peaks at -190, -110, 0, 120 and 240 (y -40, -54,
        // -30, -46, -36), and serves as the far layer.
        val mountains = Svg.path("M-240 ${HZ}V10L-190 -40L-150 -6L-110 -54L-60 0L0 -30L60 4L120 -46L170 -8L240 -36V${HZ}Z")
        val city = art.blocksP(b)
        // In near, the radius-9 ball at (-84, -70) spans y -79 to -61. It is drawn after the
        // tower, so it covers the stem tops at -62, and its pale outline goes on last.
        return Scene(
            id = "kz",
            sky0 = Svg.rgb("#030a16"), sky1 = Svg.rgb("#0a2a44"), sky2 = Svg.rgb("#1f5a72"),
            glow = Svg.rgb("#FFC63A"), acc = sun,
            fill = Svg.rgb("#04101a"), win = Svg.rgb("#FFE3A0"), side = 1,
            mirror = false,
            stars = stars,
            cel = { t, c -> art.drawStars(this, stars, t, c) },
            far = mountains,
            farFill = Svg.rgb("#0c2438"),
            farExtra = { },
            near = { _, _ ->
                art.rim(this, city, Svg.rgb("#04101a"), sun)
                art.rim(this, tower, Svg.rgb("#081422"), sun, 1.1f)
                circle(-84f, -70f, 9f, sun, 0.9f)
                circleStroke(-84f, -70f, 9f, Svg.rgb("#FFF1C0"), 0.8f, 0.6f)
            },
            windows = windows,
            ground = { _, _ -> },
            wet = false, ripples = emptyList(),
        )
    }

    // Мигание огня: в спокойном режиме всегда полная яркость.
    private fun blink(t: Double, calm: Boolean): Float =
        if (!calm && !(t * 0.9 % 1 < 0.45)) 0.2f else 1f
}
