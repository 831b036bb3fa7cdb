/*
 * Passes a road and its probe result through unchanged, as a suspend mapping step.
 */
package ru.valvotra.vpn.net.road

object ProbeEventIdentity :
	suspend (Pair<Road, ProbeResult>) -> Pair<Road, ProbeResult> {

	override suspend fun invoke(
		event: Pair<Road, ProbeResult>,
	): Pair<Road, ProbeResult> =
		event
}
