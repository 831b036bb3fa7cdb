package ru.valvotra.vpn.domain.perapp

/** Apply verdict and the restarts it needs. */
data class ApplyDecision(
    val kind: ApplyKind,
    val needsReestablish: Boolean,
    val needsXrayRestart: Boolean,
)
