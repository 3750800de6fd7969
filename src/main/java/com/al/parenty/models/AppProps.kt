/*
 * Groups app properties: three strings, an integer paymentType and a payment module URL.
 */
package com.al.parenty.models

data class AppProps(val parentMode: String, val review: String, val parentModeInUS: String, val paymentType: Int, val paymentModuleUrl: String)
