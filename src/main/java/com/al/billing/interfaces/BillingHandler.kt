/*
 * Callback pair: one receives completed purchases as a list, the other signals failure without
 * details.
 */
package com.al.billing.interfaces

import com.al.billing.PaymentResult

import java.util.ArrayList

interface BillingHandler {
    fun onPurchaseProduct(paymentResult: ArrayList<PaymentResult>)
    fun onPurchaseError()
}
