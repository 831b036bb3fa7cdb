package ru.valvotra.vpn.domain.connection

/**
 * The verdict of a bodies fetch — WHY there are no fresh codes, which the rebuild decision needs
 * and a bare empty list cannot express.
 */
sealed interface BodiesOutcome {

    /** Fresh codes. [source] = what answered. */
    data class Applied(val codes: List<String>, val source: SubSource) : BodiesOutcome

    /** The codes we hold are still current. */
    data object NotModified : BodiesOutcome

    /** The server explicitly refused the request; [why] is its reason. */
    data class Rejected(val why: String) : BodiesOutcome

    /** Every attempt failed — an outage, not an answer. */
    data object Failed : BodiesOutcome

    /** The endpoint itself is not offered. */
    data object NotOffered : BodiesOutcome
}
