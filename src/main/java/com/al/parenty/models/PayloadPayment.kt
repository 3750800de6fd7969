/*
 * Holds one purchase record as an immutable value; every field is a String except the autoRenewing
 * flag.
 */
package com.al.parenty.models

data class PayloadPayment(
    val autoRenewing: Boolean ,
    val developerPayload: String ,
    val orderId: String ,
    val productId: String ,
    val purchaseState: String ,
    val purchaseTime: String ,
    val purchaseToken: String ,
    val receiptData: String ,
    val receiptSignature: String
)
