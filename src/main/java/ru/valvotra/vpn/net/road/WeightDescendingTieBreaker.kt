/*
 * Sorts roads with a base comparator and, when it reports a tie, puts heavier roads first.
 */
package ru.valvotra.vpn.net.road

class WeightDescendingTieBreaker(
	private val base: Comparator<Road>,
) : Comparator<Road> {

	override fun compare(first: Road, second: Road): Int {
		val rankDiff = base.compare(first, second)
		// For example, equal ranks with weights 3 and 5 give compareValues(5, 3) > 0, so the
		// weight-5 road sorts first.
		if (rankDiff == 0) {
			// Heavier roads come first
			return compareValues(second.weight, first.weight)
		}
		return rankDiff
	}
}
