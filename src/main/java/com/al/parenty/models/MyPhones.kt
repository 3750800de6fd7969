/*
 * Pairs a user string with an array of PhoneItem entries.
 */
package com.al.parenty.models

data class MyPhones(val user: String, val phones: Array<PhoneItem>)
