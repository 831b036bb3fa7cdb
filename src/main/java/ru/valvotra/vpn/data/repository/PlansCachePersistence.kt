package ru.valvotra.vpn.data.repository

/**
 * Single-value persistence seam behind [PersistentPlansCache], mirroring
 * [SubscriptionBodyPersistence]'s constructor-injectable shape.
 */
interface PlansCachePersistence {
    /**
     * The cache treats a null or blank result as nothing cached.
     */
    fun read(): String?

    fun write(value: String)
}
