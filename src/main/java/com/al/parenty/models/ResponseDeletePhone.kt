/*
 * Carries three strings, status, code and sure, which the generated equality compares together.
 */
package com.al.parenty.models

data class ResponseDeletePhone(val status: String , val code: String , val sure: String)
