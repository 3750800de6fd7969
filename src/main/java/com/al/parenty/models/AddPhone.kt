/*
 * Pairs a status string with a code string, the same shape as ChangeNotify.
 */
package com.al.parenty.models

data class AddPhone(val status: String, val code: String)
