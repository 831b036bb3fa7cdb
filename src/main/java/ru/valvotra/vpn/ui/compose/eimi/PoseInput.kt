/*
 * Mutable set of pose parameters with defaults. Nearly every value starts at 0.0. The exceptions
 * are heartScale, hGlow, both arms, both grips, feet and neck, which start non-zero. The three
 * foot arrays hold two entries each.
 */
package ru.valvotra.vpn.ui.compose.eimi

/**
 * Входные параметры позы, которые сцена задаёт аниматору.
 */
class PoseInput {
    /**
     * Every field is a public var, so a caller can set any subset, and the rest keep these
     * defaults.
     */
    var gx: Double = 0.0; var gy: Double = 0.0
    var t: Double = 0.0; var turn: Double = 0.0; var tilt: Double = 0.0
    var laugh: Double = 0.0; var sleep: Double = 0.0; var shy: Double = 0.0
    var sad: Double = 0.0; var worry: Double = 0.0; var calm: Double = 0.0
    var focus: Double = 0.0; var flirt: Double = 0.0; var flirtB: Double = 0.0
    var blink: Double = 0.0; var blinkLow: Double = 0.0; var blinkBrow: Double = 0.0
    var blinkSq: Double = 0.0; var wink: Double = 0.0
    var zoom: Double = 0.0; var breath: Double = 0.0; var winkL: Double = 0.0
    var lean: Double = 0.0; var surprise: Double = 0.0; var aha: Double = 0.0
    var shift: Double = 0.0; var happy: Double = 0.0; var proud: Double = 0.0
    var squint: Double = 0.0; var curious: Double = 0.0; var hide: Double = 0.0
    var bob: Double = 0.0; var ping: Double = 0.0; var heart: Double = 0.0
    var heartScale: Double = 1.0; var hGlow: Double = 0.5; var gear: Double = 0.0
    var hFlag: String = ""; var hfA: Double = 0.0; var hOpen: Double = 0.0
    var cheeks: Double = 0.0
    var lookLX: Double = 0.0; var lookLY: Double = 0.0
    var lookRX: Double = 0.0; var lookRY: Double = 0.0
    var lagX: Double = 0.0; var lagY: Double = 0.0
    // — руки, ноги, шея
    var armR: Double = 14.0; var armL: Double = 14.0
    var gripR: Double = 0.35; var gripL: Double = 0.35
    var feet: Double = 1.0
    var neck: Double = 0.45
    /**
     * Each instance gets its own two-element arrays. Writing an element changes the array this
     * object holds, and assigning a new array replaces it.
     */
    var feetX: DoubleArray = doubleArrayOf(24.0, 40.0)
    var feetUp: DoubleArray = doubleArrayOf(0.0, 0.0)
    var feetRot: DoubleArray = doubleArrayOf(0.0, 0.0)
    var wristL: Double = 0.0; var wristR: Double = 0.0
    var elbowL: Double = 0.0; var elbowR: Double = 0.0
    var extL: Double = 0.0; var extR: Double = 0.0

    var crouch: Double = 0.0
    var lift: Double = 0.0
    var hop: Double = 0.0
}
