/*
 * Immutable record of a product listing: price text, micros amount, currency, title, description.
 */
package com.al.billing

data class ProductResult(
    val productId: String,
    val price: String,
    val price_amount_micros: Long,
    val price_currency_code: String,
    val title: String,
    val description: String
)
