/*
 * Holds two integers as an immutable value with structural equality, copy and destructuring.
 */
package com.al.parenty.components

data class dayValue(val l: Int, val d: Int)
