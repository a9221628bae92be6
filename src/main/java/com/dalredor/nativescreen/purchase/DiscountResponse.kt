package com.dalredor.nativescreen.purchase

/**
 * When built by PurchaseParser.parseDiscount, percentage is never negative and every id is
 * positive.
 */
data class DiscountResponse(
    val success: Boolean,
    val message: String?,
    val percentage: Int,
    /** شناسه‌های پلن/اشتراک‌هایی که تخفیف روی آن‌ها اعمال می‌شود */
    val subscriptionIds: Set<Long>
)
