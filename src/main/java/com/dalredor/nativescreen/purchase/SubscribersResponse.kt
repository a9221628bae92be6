package com.dalredor.nativescreen.purchase

/**
 * GET /subscribers as PurchaseParser.parse reads it: the plans, the payment page address (blank
 * when the server sends none), the days left of the user's subscription and the server's banner
 * text.
 */
data class SubscribersResponse(
    val plans: List<SubscriptionPlan>,
    val payUrl: String,
    val days: Int?,
    val topMessage: String?
)
