package ru.valvotra.vpn.updater

/**
 * Install-permission flow as a pure reducer.
 *
 * The chain:
 * 1. User taps Install. If installing from this source is allowed, launch the
 *    install immediately. If it is not, request the permission and wait for
 *    its result.
 * 2. On the permission result, resume the pending install if it was granted;
 *    otherwise surface a typed error and stop.
 */
internal object PendingInstallReducer {
    /**
     * Where the install flow stands.
     *
     * - [Idle]: nothing in flight.
     * - [AwaitingPermission]: a user tap arrived while permission was missing,
     *   and the permission request is in flight.
     */
    enum class Phase {
        /** No install in flight. */
        Idle,

        /** A user-triggered install arrived; the permission request has been launched. */
        AwaitingPermission,
    }

    /**
     * What the VM should do next.
     */
    sealed interface Step {
        /** Permission is good — start the install immediately. */
        data object LaunchInstall : Step

        /** Permission is missing — request it. */
        data object RequestPermission : Step

        /** Permission was granted — resume the pending install. */
        data object ResumeInstall : Step

        /** Permission is still missing after the request — surface the error. */
        data class SurfaceDenied(
            val message: String,
        ) : Step

        /** Defensive no-op: a stale permission result arrived with no pending install. */
        data object Ignore : Step
    }

    /**
     * The result of one fold: the next [Phase], and the [Step] the VM performs.
     */
    data class Transition(
        val phase: Phase,
        val step: Step,
    )

    /** Error copy when the permission is still not granted. */
    internal const val DENIED_TEXT: String =
        "Установка не разрешена. Разрешите установку из этого источника и нажмите «УСТАНОВИТЬ» ещё раз"

    /**
     * Fold a tap on Install: launch the install right away if
     * [canRequestPackageInstalls], otherwise request the permission and wait.
     */
    fun onInstallRequested(canRequestPackageInstalls: Boolean): Transition =
        if (canRequestPackageInstalls) {
            // Phase stays Idle because the install starts at once; no permission result is
            // awaited, so a later one is ignored.
            Transition(Phase.Idle, Step.LaunchInstall)
        } else {
            // This is the only path into AwaitingPermission, and onPermissionResult acts only from
            // there.
            Transition(Phase.AwaitingPermission, Step.RequestPermission)
        }

    /**
     * Fold a permission result into the next [Step]: if the permission is now
     * [granted], resume the pending install ([Step.ResumeInstall]); otherwise
     * surface the typed error ([Step.SurfaceDenied]).
     */
    fun onPermissionResult(
        phase: Phase,
        granted: Boolean,
    ): Transition =
        if (phase == Phase.Idle) {
            // Defensive guard: ignore a stray permission result with no pending install.
            Transition(Phase.Idle, Step.Ignore)
        } else if (granted) {
            // Both results return to Idle, so a duplicate result after this yields Ignore instead
            // of a second install.
            Transition(Phase.Idle, Step.ResumeInstall)
        } else {
            // Denial also resets to Idle; the next Install tap restarts the chain through
            // onInstallRequested.
            Transition(Phase.Idle, Step.SurfaceDenied(DENIED_TEXT))
        }
}
