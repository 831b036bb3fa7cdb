/*
 * Orders roads by the rank RoadService gives each kind, lower ranks first.
 */
package ru.valvotra.vpn.net.road

class RoadKindComparator : kotlin.Comparator<Road> {

    override fun compare(first: Road, second: Road): Int {
        return compareValues(RoadService.rankOf(first.kind), RoadService.rankOf(second.kind))
    }
}
