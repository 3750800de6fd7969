/*
 * Holds one phone entry; only notification can be reassigned, while last and stats are mutable
 * maps of untyped values.
 */
package com.al.parenty.models

import java.util.HashMap

data class PhoneItem(
    val id: String ,
    val phone: String ,
    val name: String ,
    var notification: String ,
    val date: String ,
    val last: HashMap<String , Any> ,
    val stats: HashMap<String , Any>
)
