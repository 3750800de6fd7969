/*
 * Pairs a status string with a code string, the same shape as AddPhone.
 */
package com.al.parenty.models

data class ChangeNotify(val status: String, val code: String)
