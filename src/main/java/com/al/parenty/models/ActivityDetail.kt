/*
 * Holds one activity detail as four strings; Gson maps JSON keys "in" and "out" onto _in and _out.
 */
package com.al.parenty.models

import com.google.gson.annotations.SerializedName

data class ActivityDetail(val id: String,  @SerializedName("in") val _in: String, @SerializedName("out") val _out: String, val t: String)
