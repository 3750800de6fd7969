/*
 * Pairs a country code with a national number, both kept as plain strings.
 */
package com.al.parenty.models

data class PhoneParse(val countryCode: String , val nationalPhone: String)
