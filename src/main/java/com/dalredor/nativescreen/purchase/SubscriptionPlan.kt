package com.dalredor.nativescreen.purchase

/**
 * One plan from GET /subscribers. Prices are in toman; discountPrice is the plan's own reduced
 * price, counted only when it is above zero and below price (0 when the server sends none).
 */
data class SubscriptionPlan(
    val id: Long,
    val name: String,
    val durationDays: Int,
    val price: Long,
    val discountPrice: Long
)
