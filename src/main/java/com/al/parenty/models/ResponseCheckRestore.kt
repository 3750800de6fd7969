/*
 * Wraps a single status string; the generated equality compares only that value.
 */
package com.al.parenty.models

data class ResponseCheckRestore(val status: String)
