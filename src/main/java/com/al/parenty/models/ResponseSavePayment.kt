/*
 * Wraps one status string, so two instances are equal exactly when their statuses match.
 */
package com.al.parenty.models

data class ResponseSavePayment(val status: String)
