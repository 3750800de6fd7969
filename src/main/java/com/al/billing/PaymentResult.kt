/*
 * Holds one purchase's store details; only signature and orjinalJson are mutable, and
 * BillingHandler receives these in lists.
 */
package com.al.billing

data class PaymentResult(
    val packageName: String,
    val acknowledged: Boolean,
    val orderId: String,
    val productId: String,
    val developerPayload: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val purchaseToken: String,
    val autoRenewing: Boolean,

    var signature: String,
    var orjinalJson: String
)
